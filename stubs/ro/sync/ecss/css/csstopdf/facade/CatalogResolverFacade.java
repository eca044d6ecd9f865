/*
 * Stand-in for the engine's XML catalog resolver; it hands on to the JDK's javax.xml.catalog.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;

/**
 * Holds the catalogs that entities, DTDs and XIncludes resolve through.
 */
public class CatalogResolverFacade {
  private static CatalogResolver resolver;

  /**
   * @param catalogUris The catalog URIs, in order of precedence; files that do not exist are skipped.
   * @param prefer "public" or "system".
   */
  public static void setCatalogs(String[] catalogUris, String prefer) {
    List<URI> existing = new ArrayList<>();
    for (String uri : catalogUris) {
      URI u = URI.create(uri);
      if (!"file".equals(u.getScheme()) || new File(u).exists()) {
        existing.add(u);
      }
    }
    resolver = existing.isEmpty() ? null : CatalogManager.catalogResolver(CatalogFeatures.builder()
        .with(CatalogFeatures.Feature.PREFER, prefer)
        .with(CatalogFeatures.Feature.RESOLVE, "continue").build(), existing.toArray(new URI[0]));
  }

  /**
   * @return The resolver of the catalogs set, or null when there is none.
   */
  public static CatalogResolver getResolver() {
    return resolver;
  }
}
