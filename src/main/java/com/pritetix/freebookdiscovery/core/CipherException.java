/*
 * Checked exception AesCipher throws when encryption or decryption fails.
 */
package com.pritetix.freebookdiscovery.core;

@SuppressWarnings("serial")
public class CipherException extends Exception {
}
