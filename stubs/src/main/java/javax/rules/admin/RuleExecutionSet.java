/*
 * Stand-in for javax.rules.admin.RuleExecutionSet of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules.admin;

public interface RuleExecutionSet
{
   String getName();
}
