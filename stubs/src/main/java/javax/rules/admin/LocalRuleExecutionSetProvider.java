/*
 * Stand-in for javax.rules.admin.LocalRuleExecutionSetProvider of the JSR-94 rule API (not on Maven Central).
 */
package javax.rules.admin;

import java.io.InputStream;
import java.util.Map;

import javax.rules.RuleException;

public interface LocalRuleExecutionSetProvider
{
   /** Reads a rule set from XML in the provider's format. */
   RuleExecutionSet createRuleExecutionSet(InputStream in, Map<?, ?> properties) throws RuleException;
}
