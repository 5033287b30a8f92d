/*
 * Pairs a provider with a content id as a value key, with equality and hashing over both fields.
 */
package com.akamai.android.sdk.internal;

/**
 * POJO class to hold the ContentId-Provider pair.
 *
 */
public class ContentIdProviderPair {
	
	private String provider;
	private String contentId;
	
	public ContentIdProviderPair(String provider, String contentId) {
		// A null provider becomes an empty string so equals and hashCode can call methods on it;
		// contentId gets no such default and must be non-null for them.
		this.provider = provider == null ? "" : provider;
		this.contentId = contentId;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ContentIdProviderPair)) // this works also for 'null'
			return false;
		ContentIdProviderPair that = (ContentIdProviderPair) other;
		return this.provider.equals(that.provider) && this.contentId.equals(that.contentId);
	}
	
	@Override
	public int hashCode() {
		// XOR of the two hashes, so equal pairs always hash alike.
		return this.provider.hashCode() ^ this.contentId.hashCode(); 
	}

	@Override
	public String toString() {
		return "contentId="+contentId+", provider="+provider;
	}

	
	public String getProvider() {
		return provider;
	}

	
	public void setProvider(String provider) {
		this.provider = provider;
	}

	
	public String getContentId() {
		return contentId;
	}

	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

}
