/*
 * Receives the start, the percentage progress and the end of an encryption run or a decryption
 * run, with three calls for each direction.
 */
package com.garvarix.passwallet.encrypt;

public interface EncryptionCallback {

	void startEncryptingForeground();

	void showEncryptingProgress(int progress);

	void onEncryptionFinished();

	void startDecryptingForeground();

	void showDecryptingProgress(int progress);

	void onDecryptionFinished();
}
