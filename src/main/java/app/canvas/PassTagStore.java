/*
 * Keeps a set of pass file names in the private preferences file syncedPasses and mirrors it in
 * memory, so contains needs no disk read. load replaces the memory set from disk and has to run
 * before contains is trusted. refreshPass and removePass change the set and write all of it back.
 * Each public method is synchronized on the store.
 */
package app.canvas;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.HashSet;
import java.util.Set;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class PassTagStore {
	private final Set<String> names = new HashSet<>();

	private SharedPreferences prefs() {
		return AppContext.getContext().getSharedPreferences("syncedPasses", Context.MODE_PRIVATE);
	}

	public synchronized void load() {
		names.clear();
		names.addAll(prefs().getStringSet("names", new HashSet<String>()));
	}

	public synchronized void refreshPass(Pass pass) {
		names.add(pass.getPkpassFileName());
		// A copy is stored, so later changes to names do not alter the set handed to the editor;
		// apply writes it in the background.
		prefs().edit().putStringSet("names", new HashSet<>(names)).apply();
	}

	public synchronized void removePass(Pass pass) {
		names.remove(pass.getPkpassFileName());
		prefs().edit().putStringSet("names", new HashSet<>(names)).apply();
	}

	public synchronized boolean contains(String name) {
		return names.contains(name);
	}
}
