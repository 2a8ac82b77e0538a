/*
 * Stand-in for org.jruleengine.RuleServiceProviderImpl, the JRuleEngine JSR-94 provider (not on Maven Central).
 * A plain version of its own: registers itself as "org.jruleengine", reads a rule set in the JRuleEngine XML format
 *   <rule-execution-set>
 *     <name>Shop</name>
 *     <synonymn name="order" class="a.b.Order"/>
 *     <rule name="big"><if leftTerm="order.getAmount" op="&gt;" rightTerm="100"/><then method="order.setDiscount" arg1="10"/></rule>
 *   </rule-execution-set>
 * and runs stateless sessions over the facts. A term "alias.method" calls that method of the fact bound to the alias,
 * any other term is a literal; ops are = != < <= > >= (numeric if both sides are numbers).
 * Each rule runs once, in order, for every binding of its aliases to facts of their classes; where all its ifs hold,
 * its thens are called (args arg1, arg2, ...). The session returns the facts.
 */
package org.jruleengine;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rules.ConfigurationException;
import javax.rules.RuleException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.RuleSession;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuleServiceProviderImpl extends RuleServiceProvider implements RuleAdministrator, LocalRuleExecutionSetProvider, RuleRuntime
{
   static
   {
      try
      {
         RuleServiceProviderManager.registerRuleServiceProvider("org.jruleengine", RuleServiceProviderImpl.class);
      }
      catch (ConfigurationException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   private Map<String, RuleSet> sets = new ConcurrentHashMap<String, RuleSet>();

   public RuleRuntime getRuleRuntime()
   {
      return this;
   }

   public RuleAdministrator getRuleAdministrator()
   {
      return this;
   }

   public LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map<?, ?> properties)
   {
      return this;
   }

   public void registerRuleExecutionSet(String uri, RuleExecutionSet set, Map<?, ?> properties)
   {
      sets.put(uri, (RuleSet) set);
   }

   public RuleExecutionSet createRuleExecutionSet(InputStream in, Map<?, ?> properties) throws RuleException
   {
      try
      {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
         RuleSet set = new RuleSet();
         set.name = root.getElementsByTagName("name").item(0).getTextContent().trim();
         NodeList synonyms = root.getElementsByTagName("synonymn");
         for (int i = 0; i < synonyms.getLength(); i++)
         {
            Element s = (Element) synonyms.item(i);
            set.classes.put(s.getAttribute("name"), Class.forName(s.getAttribute("class"), false, Thread.currentThread().getContextClassLoader()));
         }
         NodeList rules = root.getElementsByTagName("rule");
         for (int i = 0; i < rules.getLength(); i++)
         {
            Rule rule = new Rule();
            NodeList parts = ((Element) rules.item(i)).getElementsByTagName("*");
            for (int j = 0; j < parts.getLength(); j++)
            {
               Element p = (Element) parts.item(j);
               ArrayList<String> terms = new ArrayList<String>();
               if (p.getTagName().equals("if"))
                  terms.addAll(List.of(p.getAttribute("leftTerm"), p.getAttribute("op"), p.getAttribute("rightTerm")));
               else
               {
                  terms.add(p.getAttribute("method"));
                  for (int k = 1; p.hasAttribute("arg" + k); k++)
                     terms.add(p.getAttribute("arg" + k));
               }
               (p.getTagName().equals("if") ? rule.ifs : rule.thens).add(terms.toArray(new String[0]));
               for (String t : terms)
               {
                  String alias = t.split("\\.")[0];
                  if (set.classes.containsKey(alias) && !rule.aliases.contains(alias))
                     rule.aliases.add(alias);
               }
            }
            set.rules.add(rule);
         }
         return set;
      }
      catch (Exception e)
      {
         throw new RuleException("Cannot read the rule set", e);
      }
   }

   /**
    * In this stub, ruleSessionType and properties are ignored and every call returns a stateless
    * session. The JSR-94 API instead gives a StatefulRuleSession for STATEFUL_SESSION_TYPE. For a
    * URI with no registered set, JSR-94 throws RuleExecutionSetNotFoundException, where this stub
    * throws a plain RuleException.
    */
   public RuleSession createRuleSession(String uri, Map<?, ?> properties, int ruleSessionType) throws RuleException
   {
      final RuleSet set = sets.get(uri);
      if (set == null)
         throw new RuleException("No rule set registered as " + uri);
      return new StatelessRuleSession()
      {
         public List<?> executeRules(List<?> facts) throws RuleException
         {
            try
            {
               for (Rule rule : set.rules)
                  set.fire(rule, 0, new HashMap<String, Object>(), facts);
               return new ArrayList<Object>(facts);
            }
            catch (Exception e)
            {
               throw new RuleException("Rule failed in " + set.name, e);
            }
         }

         // In this stub, release does nothing, so the session keeps working afterwards. In JSR-94,
         // a released session is unusable until createRuleSession is called again.
         public void release()
         {
         }
      };
   }

   static class Rule
   {
      ArrayList<String> aliases = new ArrayList<String>();
      ArrayList<String[]> ifs = new ArrayList<String[]>(); // leftTerm, op, rightTerm
      ArrayList<String[]> thens = new ArrayList<String[]>(); // method, args
   }

   static class RuleSet implements RuleExecutionSet
   {
      String name;
      HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
      ArrayList<Rule> rules = new ArrayList<Rule>();

      public String getName()
      {
         return name;
      }

      /** Binds the rule's aliases from index i on to the facts, then tests the ifs and calls the thens. */
      void fire(Rule rule, int i, HashMap<String, Object> bound, List<?> facts) throws ReflectiveOperationException
      {
         if (i < rule.aliases.size())
         {
            for (Object fact : facts)
               if (classes.get(rule.aliases.get(i)).isInstance(fact))
               {
                  bound.put(rule.aliases.get(i), fact);
                  fire(rule, i + 1, bound, facts);
               }
            return;
         }
         for (String[] c : rule.ifs)
            if (!holds(eval(c[0], bound), c[1], eval(c[2], bound)))
               return;
         for (String[] t : rule.thens)
         {
            Object[] args = new Object[t.length - 1];
            for (int k = 0; k < args.length; k++)
               args[k] = eval(t[k + 1], bound);
            eval(t[0], bound, args);
         }
      }
   }

   /** Calls "alias.method" on the bound fact with the args; any other term is its own value. */
   static Object eval(String term, Map<String, Object> bound, Object... args) throws ReflectiveOperationException
   {
      int dot = term.indexOf('.');
      Object fact = dot < 0 ? null : bound.get(term.substring(0, dot));
      if (fact == null)
         return term;
      for (Method m : fact.getClass().getMethods())
         if (m.getName().equals(term.substring(dot + 1)) && m.getParameterCount() == args.length)
         {
            for (int k = 0; k < args.length; k++)
               args[k] = convert(args[k], m.getParameterTypes()[k]);
            return m.invoke(fact, args);
         }
      throw new NoSuchMethodException(term);
   }

   static Object convert(Object v, Class<?> type)
   {
      String s = String.valueOf(v);
      if (type == String.class)
         return s;
      if (type == int.class || type == Integer.class)
         return (int) Double.parseDouble(s);
      if (type == long.class || type == Long.class)
         return (long) Double.parseDouble(s);
      if (type == double.class || type == Double.class)
         return Double.parseDouble(s);
      if (type == boolean.class || type == Boolean.class)
         return Boolean.valueOf(s);
      return v;
   }

   static boolean holds(Object left, String op, Object right)
   {
      int c;
      try
      {
         c = Double.compare(Double.parseDouble(String.valueOf(left)), Double.parseDouble(String.valueOf(right)));
      }
      catch (NumberFormatException e)
      {
         c = String.valueOf(left).compareTo(String.valueOf(right));
      }
      switch (op)
      {
         case "=":
            return c == 0;
         case "!=":
            return c != 0;
         case "<":
            return c < 0;
         case "<=":
            return c <= 0;
         case ">":
            return c > 0;
         case ">=":
            return c >= 0;
      }
      throw new IllegalArgumentException("Unknown op " + op);
   }
}
