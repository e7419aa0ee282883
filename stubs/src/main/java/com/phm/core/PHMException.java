/* Stand-in for the modelling engine's PHMException. */
package com.phm.core;

public class PHMException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PHMException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
