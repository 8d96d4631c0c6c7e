// Stand-in for Firebase Storage's StorageReference: an object path in the bucket folder. Each call
// does its work at once and hands out a completed Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
	private final File bucket;
	private final String path;

	StorageReference(File bucket, String path) {
		this.bucket = bucket;
		this.path = path;
	}

	public StorageReference child(String pathString) {
		StringBuilder child = new StringBuilder(path);
		for (String segment : pathString.split("/")) {
			if (segment.isEmpty()) continue;
			if (child.length() > 0) child.append('/');
			child.append(segment);
		}
		return new StorageReference(bucket, child.toString());
	}

	public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
		try {
			// Firebase Storage also uploads content Uris; this stub fails the task for any scheme
			// but file.
			if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("Not a file Uri: " + uri);
			File object = object();
			object.getParentFile().mkdirs();
			Files.copy(new File(uri.getPath()).toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return Tasks.forResult(new UploadTask.TaskSnapshot());
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
		try {
			Files.copy(existing().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<Uri> getDownloadUrl() {
		try {
			// Firebase Storage answers with an https download URL; this stub gives the object's
			// file Uri instead.
			return Tasks.forResult(Uri.fromFile(existing()));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<Void> delete() {
		try {
			if (!existing().delete()) throw new FileNotFoundException("Could not delete " + path);
			return Tasks.forResult(null);
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	@Override
	public String toString() {
		return "gs://" + bucket.getName() + "/" + path;
	}

	private File object() {
		return new File(bucket, path);
	}

	private File existing() throws FileNotFoundException {
		File object = object();
		if (!object.isFile()) throw new FileNotFoundException("Object does not exist at location.");
		return object;
	}
}
