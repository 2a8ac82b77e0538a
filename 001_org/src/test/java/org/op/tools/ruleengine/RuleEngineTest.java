/*
 * Runs an XML rule set against plain Java facts with RuleEngine. The rules helper wraps rule
 * elements in a rule-execution-set that binds the names order and customer to the two nested fact
 * classes, so terms like order.getAmount call their getters and setters. The first test checks
 * that the fact list comes back. It also checks that a later call with the same URI and a null
 * stream still runs the rules through a runtime kept per URI. The second test checks that an
 * unparsable stream gives null and does not block a later load under the same URI.
 */
package org.op.tools.ruleengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RuleEngineTest
{
   public static class Order
   {
      private double amount;
      private int discount;
      private String buyer = "", status = "new";

      public Order(double amount) { this.amount = amount; }
      public double getAmount() { return amount; }
      public int getDiscount() { return discount; }
      public void setDiscount(int discount) { this.discount = discount; }
      public String getBuyer() { return buyer; }
      public void setBuyer(String buyer) { this.buyer = buyer; }
      public String getStatus() { return status; }
      public void setStatus(String status) { this.status = status; }
   }

   public static class Customer
   {
      private String name, level;

      public Customer(String name, String level) { this.name = name; this.level = level; }
      public String getName() { return name; }
      public String getLevel() { return level; }
   }

   /**
    * Encodes as UTF-8 to match the XML declaration; each synonymn element maps a short name to a
    * fully qualified class name.
    */
   private static InputStream rules(String name, String rules)
   {
      return new ByteArrayInputStream(("<?xml version=\"1.0\"?><rule-execution-set><name>" + name + "</name>"
            + "<synonymn name=\"order\" class=\"" + Order.class.getName() + "\"/>"
            + "<synonymn name=\"customer\" class=\"" + Customer.class.getName() + "\"/>" + rules
            + "</rule-execution-set>").getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Rule gold needs a gold-level customer and an amount of at least 100, then sets discount 10
    * and copies the customer's name into buyer. Rule approve sets status approved for any positive
    * discount. The &gt; entities are the > of the operators.
    */
   private static final String SHOP = "<rule name=\"gold\"><if leftTerm=\"customer.getLevel\" op=\"=\" rightTerm=\"gold\"/>"
         + "<if leftTerm=\"order.getAmount\" op=\"&gt;=\" rightTerm=\"100\"/>"
         + "<then method=\"order.setDiscount\" arg1=\"10\"/><then method=\"order.setBuyer\" arg1=\"customer.getName\"/></rule>"
         + "<rule name=\"approve\"><if leftTerm=\"order.getDiscount\" op=\"&gt;\" rightTerm=\"0\"/>"
         + "<then method=\"order.setStatus\" arg1=\"approved\"/></rule>";

   @Test
   public void executesRulesOnFactsAndReusesRuntimePerUri() throws Exception
   {
      // Only big (150) with Ann (gold) meets both gold conditions; small (50) and Bob (basic) each
      // fail one.
      Order big = new Order(150), small = new Order(50);
      Customer ann = new Customer("Ann", "gold"), bob = new Customer("Bob", "basic");
      List<Object> facts = new ArrayList<Object>(List.of(big, small, ann, bob));
      List<?> result = new RuleEngine().execute("shop.xml", rules("Shop", SHOP), facts);
      assertEquals(facts, result);

      // same URI: the cached runtime runs, the stream is not read again
      Order next = new Order(300);
      // Order 300 with gold Ann gets discount 10 from gold, and approve then sees 10 > 0, which
      // the status check on the next line relies on.
      assertEquals(List.of(next, ann), new RuleEngine().execute("shop.xml", null, new ArrayList<Object>(List.of(next, ann))));
      assertEquals("approved", next.getStatus());
      // Two separate engine instances return the very same runtime for the URI, so the cache is
      // not held per engine.
      assertSame(new RuleEngine().getRuntime("shop.xml", null), new RuleEngine().getRuntime("shop.xml", null));
   }

   @Test
   public void errorsGiveNullAndAFailedLoadIsNotCached()
   {
      List<Object> facts = new ArrayList<Object>(List.of(new Order(150)));
      RuleEngine engine = new RuleEngine();
      // The truncated document cannot be parsed, and execute answers null instead of throwing.
      assertNull(engine.execute("bad.xml", new ByteArrayInputStream("<rule-execution-set><name>".getBytes()), facts));
      // The same URI loads again from a valid stream, so the failed load left no cache entry
      // behind.
      assertEquals(facts, engine.execute("bad.xml", rules("Fixed", SHOP), facts));
   }
}
