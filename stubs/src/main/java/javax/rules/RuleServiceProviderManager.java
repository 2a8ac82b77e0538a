/*
 * Stand-in for javax.rules.RuleServiceProviderManager of the JSR-94 rule API (not on Maven Central).
 * Providers register themselves under a name (in their static initialiser); one instance per name.
 */
package javax.rules;

import java.util.HashMap;

public class RuleServiceProviderManager
{
   private static HashMap<String, RuleServiceProvider> providers = new HashMap<String, RuleServiceProvider>();

   /**
    * Unlike JSR-94, this stub has no ClassLoader overload and no deregisterRuleServiceProvider.
    */
   public static synchronized void registerRuleServiceProvider(String uri, Class<?> providerClass) throws ConfigurationException
   {
      try
      {
         providers.put(uri, (RuleServiceProvider) providerClass.getDeclaredConstructor().newInstance());
      }
      catch (ReflectiveOperationException e)
      {
         throw new ConfigurationException("Cannot create the RuleServiceProvider " + providerClass.getName(), e);
      }
   }

   public static synchronized RuleServiceProvider getRuleServiceProvider(String uri) throws ConfigurationException
   {
      RuleServiceProvider provider = providers.get(uri);
      if (provider == null)
         throw new ConfigurationException("No RuleServiceProvider registered as " + uri);
      return provider;
   }
}
