/*
 * Runs a list of facts through a JSR-94 rule set read from a stream, using the org.jruleengine
 * provider. getRuntime parses and registers a rule set once per fileuri and caches it in a static
 * map under a static lock, so all instances share it. Each execute call then opens its own
 * stateless session on that runtime.
 */
package org.op.tools.ruleengine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;

import org.op.tools.logging.Logger;

public class RuleEngine
{

   /**
    * Pairs the name a rule set was registered under with the runtime that opens sessions on it.
    */
   public class UriAndRuntime
   {
      public String uri;
      public RuleRuntime ruleRuntime;
   }

   private static HashMap<String, UriAndRuntime> rruris = new HashMap<String, UriAndRuntime>();
   private static Object _lock = new Object();

   @SuppressWarnings({ "rawtypes" })
   public List<?> execute(String fileuri, InputStream s, List<Object> list)
   {
      try
      {
         UriAndRuntime rr = getRuntime(fileuri, s);
         StatelessRuleSession session = null;
         // Each call gets a fresh stateless session with no properties, so nothing carries over
         // between executions.
         session = (StatelessRuleSession) rr.ruleRuntime.createRuleSession(rr.uri, new HashMap(), RuleRuntime.STATELESS_SESSION_TYPE);
         List<?> results = session.executeRules(list);
         session.release();
         return results;
      }
      catch (NoClassDefFoundError cnfe)
      {
         String errMsg = cnfe.getMessage();
         if (errMsg.indexOf("Exception") != -1)
            Logger.getLogger().log("Error: The Rule Engine Implementation could not be found.");
         else
            Logger.getLogger().log("Error: " + cnfe.getMessage());
      }
      catch (Exception e)
      {
         Logger.getLogger().log(e);
      }
      // Reached only after an error was logged; null is how callers tell failure from an empty
      // result.
      return null;
   }

   public UriAndRuntime getRuntime(String fileuri, InputStream ruleFile) throws Exception
   {
      synchronized (_lock)
      {
         // Only a missing key builds a runtime; on a hit the ruleFile stream is neither read nor
         // closed.
         if (rruris.get(fileuri) == null)
         {
            UriAndRuntime retVal = new UriAndRuntime();
            RuleServiceProvider serviceProvider = null;
            RuleExecutionSet res = null;
            RuleAdministrator ruleAdministrator = null;
            InputStream ruleExecutionSetXMLStream = ruleFile;

            /* Get the RuleServiceProvider from the RuleServiceProviderManager */
            Class.forName("org.jruleengine.RuleServiceProviderImpl");
            // The provider class loaded above registers itself with the manager, and this lookup
            // by name depends on that.
            serviceProvider = RuleServiceProviderManager.getRuleServiceProvider("org.jruleengine");

            /* Get the RuleAdministrator from the RuleServiceProvider */
            ruleAdministrator = serviceProvider.getRuleAdministrator();

            /* Get the LocalRuleExecutionSetProvider from the RuleAdministrator */
            LocalRuleExecutionSetProvider resProvider = ruleAdministrator.getLocalRuleExecutionSetProvider(null);

            /* Get the RuleExecutionSet that enclosed by the InputStream */
            res = resProvider.createRuleExecutionSet(ruleExecutionSetXMLStream, null);
            // The stream is closed here once parsed, so a stream passed for a new key is consumed.
            ruleExecutionSetXMLStream.close();

            // The rule set's own name, not fileuri, becomes the URI that execute passes to
            // createRuleSession.
            retVal.uri = res.getName();
            /* Register the RuleExecutionSet with the RuleAdministrator */
            ruleAdministrator.registerRuleExecutionSet(retVal.uri, res, null);

            /* get the RuleRuntime from the RuleServiceProvider */
            retVal.ruleRuntime = serviceProvider.getRuleRuntime();

            System.out.println("Acquired RuleRuntime: " + retVal.ruleRuntime);
            rruris.put(fileuri, retVal);

         }
         return rruris.get(fileuri);
      }
   }

}
