package org.nanode.launcher.cache;

/**
 * Stand-in for OpenJNLP's CachedResource: the progress of one download.
 */
public class CachedResource {
	private final long expectedLength;
	volatile long transferred;

	CachedResource(long expectedLength) {
		this.expectedLength = expectedLength;
	}

	public long expectedLength() {
		return expectedLength;
	}

	public long transferAmount() {
		return transferred;
	}
}
