/*
 * A Glide model loader that turns a GlideUrl into an InputStream fetcher. It first swaps the URL
 * for an equal one already held in a shared ModelCache.
 */
package com.quaravik.camera.util;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class UrlStreamLoader implements ModelLoader<GlideUrl, InputStream> {
	private final ModelCache<GlideUrl, GlideUrl> modelCache;

	public UrlStreamLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
		this.modelCache = modelCache;
	}

	@Override
	public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width,
			int height) {
		// The cache key uses width and height 0, so the requested size plays no part. The first
		// request for a URL stores it, and later equal URLs reuse that stored instance.
		if(this.modelCache != null){
			GlideUrl cacheKey = this.modelCache.get(model, 0, 0);
			if(cacheKey == null){
				this.modelCache.put(model, 0, 0, model);
			}else{
				model = cacheKey;
			}
		}
		
		return new UrlStreamFetcher(model);
	}

	public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
		/**
		 * Each factory has one cache of up to 500 entries, shared by every loader it builds.
		 */
		private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500);

		@Override
		public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new UrlStreamLoader(this.cache);
		}

		@Override
		public void teardown() {

		}
	}

}
