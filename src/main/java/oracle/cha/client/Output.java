package oracle.cha.client;

/**
 * Where chactl prints what the user reads.
 */
class Output
{
   static void msg(String msg)
   {
      System.out.println(msg);
   }
}
