/*
 * Stand-in for javax.rules.RuleException of the JSR-94 rule API (not on Maven Central).
 * Here the one checked exception of the API's members, as RuleEngine only catches Exception.
 */
package javax.rules;

public class RuleException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RuleException(String message)
   {
      super(message);
   }

   public RuleException(String message, Exception cause)
   {
      super(message, cause);
   }
}
