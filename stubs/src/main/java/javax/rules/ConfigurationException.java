/*
 * Stand-in for javax.rules.ConfigurationException of the JSR-94 rule API (not on Maven Central):
 * no provider registered under a name, or it can't be made.
 */
package javax.rules;

public class ConfigurationException extends RuleException
{
   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message)
   {
      super(message);
   }

   public ConfigurationException(String message, Exception cause)
   {
      super(message, cause);
   }
}
