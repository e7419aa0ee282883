/* Stand-in for the modelling engine's ProjectEncryptor: AES-GCM, the random IV before the cipher text. */
package com.phm.model;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.phm.core.PHMException;

public class ProjectEncryptor
{
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  public static byte[] encrypt(byte[] key, byte[] data) throws PHMException
  {
    try
    {
      byte[] iv = new byte[IV_BYTES];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
      byte[] enc = cipher.doFinal(data);
      byte[] ret = new byte[IV_BYTES + enc.length];
      System.arraycopy(iv, 0, ret, 0, IV_BYTES);
      System.arraycopy(enc, 0, ret, IV_BYTES, enc.length);
      return ret;
    }
    catch (GeneralSecurityException e)
    {
      throw new PHMException("encryption failed", e);
    }
  }
}
