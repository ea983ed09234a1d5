package app.upload;

import android.webkit.WebResourceResponse;

import app.webapp.WebAppConfig;

import java.net.URL;
import java.util.HashMap;

public final class PrefetchCache {
   public static HashMap<String, Prefetch> prefetches = new HashMap();

   /**
    * Starts keeping a web app resource whose URL carries an epkey; web views are then served the
    * kept file once it is saved.
    */
   public static void prefetch(String url) {
      String key = extractKey(url);
      if (key != null && !prefetches.containsKey(key)) {
         Prefetch prefetch = new Prefetch();
         prefetch.cacheKey = key;
         prefetch.pending = true;
         prefetches.put(key, prefetch);
         GalveraRequest.send(GalveraRequest.HttpMethod.GET, url, null, prefetch);
      }
   }

   public static WebResourceResponse interceptRequest(String url) {
      String key = extractKey(url);
      if(key != null && !prefetches.containsKey(key)) {
         return null;
      } else {
         if(key != null) {
            Prefetch prefetch;
            if(!prefetches.containsKey(key)) {
               prefetch = new Prefetch();
               prefetch.cacheKey = key;
               prefetches.put(key, prefetch);
            } else {
               prefetch = prefetches.get(key);
            }

            return prefetch.buildResponse();
         } else {
            return null;
         }
      }
   }

   public static String extractKey(String url) {
      try {
         URL parsedUrl = new URL(url);
         if(parsedUrl.getHost().endsWith(WebAppConfig.getUrl("kGalveraLoginDomainKey")) && (url.contains("epkey") || url.contains("ep_key"))) {
            String[] pairs = parsedUrl.getQuery().split("&");
            int count = pairs.length;

            for(int i = 0; i < count; ++i) {
               String[] keyValue = pairs[i].split("=");
               String name = keyValue[0];
               String value = keyValue[1];
               if(name != null && (name.equals("epkey") || name.equals("ep_key"))) {
                  if(!isPlainFileName(value)) {
                     return null;
                  }
                  return value;
               }
            }
         }

         return null;
      } catch (Exception e) {
         // Malformed URLs and queries yield no key
         return null;
      }
   }

   private static boolean isPlainFileName(String value) {
      return value != null && value.length() > 0 && !value.equals(".") && !value.equals("..")
         && value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\u0000') < 0;
   }
}
