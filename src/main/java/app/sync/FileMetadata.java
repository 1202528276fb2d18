/*
 * Describes one remote file or folder as a provider reports it: id, name, revision, a modification
 * time (milliseconds in DropboxSource) and, for a listed folder, its children. Equality and hash
 * use only the name, so entries with the same name but different ids or revisions are equal, and
 * one with a null name is equal to no object.
 */
package app.sync;

import com.garvarix.passwallet.platform.RavArrayListSerializable;

public class FileMetadata {
	public String id;
	public String name;
	public String revision;
	public long modifiedTime;
	public RavArrayListSerializable contents;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * Boxed from the primitive field, so it is never null and is 0 when it was never set.
	 */
	public Long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public RavArrayListSerializable getContents() {
		return contents;
	}

	public void setContents(RavArrayListSerializable contents) {
		this.contents = contents;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileMetadata && name != null && name.equals(((FileMetadata) other).name);
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}
}
