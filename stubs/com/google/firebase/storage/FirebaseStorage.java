// Stand-in for Firebase Storage (a server): the bucket is the folder -Dfirebase.storage=DIR,
// or one temporary folder when that is unset.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FirebaseStorage {
	private static File temporaryBucket;
	private final File bucket;

	private FirebaseStorage(File bucket) {
		this.bucket = bucket;
	}

	public static synchronized FirebaseStorage getInstance() {
		String dir = System.getProperty("firebase.storage");
		if (dir != null) return new FirebaseStorage(new File(dir));
		if (temporaryBucket == null) {
			try {
				temporaryBucket = Files.createTempDirectory("firebase-storage").toFile();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return new FirebaseStorage(temporaryBucket);
	}

	public StorageReference getReference() {
		return new StorageReference(bucket, "");
	}
}
