package app.sync;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.dataobjects.Pass;

import app.crypto.EncryptionEngine;
import app.text.LocalFile;

public class PassNotifier {

	// a pass whose local data file has changes not yet merged is worth a second look
	public boolean shouldUpload(PassStore store, LocalFile folder) {
		String dir = folder.getAbsolutePath2();
		dir = dir.endsWith("/") ? dir : (dir + "/");
		Pass pass = store.findPassByPath(dir);
		return pass != null && EncryptionEngine.exists(dir + pass.getTempJsonPath());
	}
}
