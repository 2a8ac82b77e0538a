/*
 * Stand-in for javax.rules.RuleServiceProvider of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules;

import javax.rules.admin.RuleAdministrator;

public abstract class RuleServiceProvider
{
   public abstract RuleRuntime getRuleRuntime() throws ConfigurationException;

   public abstract RuleAdministrator getRuleAdministrator() throws ConfigurationException;
}
