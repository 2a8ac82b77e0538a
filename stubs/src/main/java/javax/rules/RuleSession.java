/*
 * Stand-in for javax.rules.RuleSession of the JSR-94 rule API (not on Maven Central):
 * what RuleRuntime.createRuleSession returns.
 */
package javax.rules;

public interface RuleSession
{
   void release();
}
