/*
 * Stand-in for javax.rules.StatelessRuleSession of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules;

import java.util.List;

public interface StatelessRuleSession extends RuleSession
{
   /** Runs the rules over the facts; returns the facts afterwards. */
   List<?> executeRules(List<?> facts) throws RuleException;
}
