package com.garvarix.passwallet.data.encrypt

import app.crypto.EncryptionEngine
import java.io.File

class BackupEncryption {

    // removes the decrypted copies that a backup of encrypted passes leaves in the temp folder
    fun removeBackupDirectory() {
        File(EncryptionEngine.getTempPath()).listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    companion object {
        private val instance = BackupEncryption()

        fun getInstance(): BackupEncryption = instance
    }
}
