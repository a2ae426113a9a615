/*
 * Tracks download progress one resource at a time: update queues each CachedResource that an
 * observed object reports, getCurrentResource moves to the next queued one once the current one
 * has no expected length or is fully transferred, and getPercentDone reports that resource's
 * fraction.
 */
package com.jalvito.jnlp;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.nanode.launcher.cache.CachedResource;

public class UpdateProgress implements Observer {
	private long totalLength = 0;
	private long downloaded = 0;
	private List remainingResources = new LinkedList();
	private CachedResource currentResource;
	
	public UpdateProgress() {
	}
	
	public void addResource(CachedResource resource) {
		remainingResources.add(resource);
	}
	
	public float getPercentDone() {
		// Totals for current resource.
		totalLength = 0;
		downloaded = 0;
		
		getCurrentResource();
		
		if (currentResource != null) {
			totalLength = currentResource.expectedLength();
			downloaded = currentResource.transferAmount();
		}
		
		// No current resource, or a zero expected length, counts as done and avoids dividing by
		// zero; otherwise 512 of 2048 bytes gives 0.25.
		if (totalLength == 0) {
			return 1.0f;
		}
		
		return (float) downloaded / totalLength;
	}
	
	public CachedResource getCurrentResource() {
		if (currentResource == null ||
				currentResource.expectedLength() == 0 ||
				currentResource.expectedLength() == currentResource.transferAmount()) {
			if (!remainingResources.isEmpty()) {
				currentResource = (CachedResource) remainingResources.remove(0);				
			}
			else {
				currentResource = null;
			}
		}
		
		return currentResource;
	}
	
	public void update(Observable obs, Object arg) {
		if (arg instanceof CachedResource) {
			addResource((CachedResource) arg);
		}
	}
}
