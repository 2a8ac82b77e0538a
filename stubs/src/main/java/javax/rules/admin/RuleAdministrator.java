/*
 * Stand-in for javax.rules.admin.RuleAdministrator of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules.admin;

import java.util.Map;

import javax.rules.RuleException;

public interface RuleAdministrator
{
   LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map<?, ?> properties);

   void registerRuleExecutionSet(String uri, RuleExecutionSet set, Map<?, ?> properties) throws RuleException;
}
