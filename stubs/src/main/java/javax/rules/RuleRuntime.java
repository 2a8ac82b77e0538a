/*
 * Stand-in for javax.rules.RuleRuntime of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules;

import java.util.Map;

public interface RuleRuntime
{
   int STATELESS_SESSION_TYPE = 1;

   RuleSession createRuleSession(String uri, Map<?, ?> properties, int ruleSessionType) throws RuleException;
}
