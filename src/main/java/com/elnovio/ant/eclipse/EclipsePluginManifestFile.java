/*
 * Plugin manifest file for a module that is regenerated by stripping every bundle starting with
 * "gw." from its Require-Bundle attribute. The rest of the manifest text is kept as it is.
 */
package com.elnovio.ant.eclipse;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;
import com.elnovio.util.CollectionUtil;
import com.elnovio.util.FileUtil;

import gw.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

public class EclipsePluginManifestFile extends P4AwareFile {

  private final Module _module;

  public EclipsePluginManifestFile(Module module) {
    // The target file is the module's own manifest, so reading this reads the current manifest.
    super(module.getManifestFile());
    _module = module;
  }

  /**
   * This function must generate an updated manifest data that can be used to
   * replace the current manifest file, or it must return null if no update is
   * needed.
   */
  @Override
  public String generateContent() throws IOException {
    // drop the "gw." bundles from the Require-Bundle attribute

    final String REQUIRE_BUNDLE_ATTR_NAME = "Require-Bundle";

    Manifest mf = readManifest(this);

    // require-bundle attribute

    String requireBundle = mf.getMainAttributes().getValue(REQUIRE_BUNDLE_ATTR_NAME);
    if (requireBundle != null) {
      // Splits on commas and whitespace, so the line breaks inside a continued attribute value do
      // not matter.
      StringTokenizer requiredBundles = new StringTokenizer(requireBundle, ", \t\n\r\f");
      List<String> newRequiredBundles = new ArrayList<String>();
      int bundleCount = 0;
      while (requiredBundles.hasMoreTokens()) {
        String requiredBundle = requiredBundles.nextToken();
        bundleCount++;
        if (!requiredBundle.startsWith("gw.")) {
          newRequiredBundles.add(requiredBundle);
        }
      }

      // Rewrites only when some bundle was dropped. For "Require-Bundle: a.b, gw.c" the count is 2
      // and one bundle is kept, so the text becomes "Require-Bundle: a.b".
      if (bundleCount != newRequiredBundles.size()) {
        String manifestFileContent = FileUtil.readFile(this);
        String packagePattern = "\\w*(\\.\\w*)*";
        // Rewrites the raw file text with a regex over the attribute name and its dotted,
        // comma-separated names, not the parsed Manifest. Only the first match is replaced, and
        // the kept bundles are joined with a comma, a newline and a space.
        String newManifestFileContent = manifestFileContent.replaceFirst(
            REQUIRE_BUNDLE_ATTR_NAME + ": " + packagePattern + "(,\\s*" + packagePattern + ")*",
            REQUIRE_BUNDLE_ATTR_NAME + ": " + CollectionUtil.join(newRequiredBundles, ",\n "));
        return newManifestFileContent;
      }
    }

    return null;
  }

  private static Manifest readManifest(File manifestFile) throws IOException {
    InputStream in = null;
    try {
      in = new FileInputStream(manifestFile);
      return new Manifest(in);
    } finally {
      // Closes the stream whether or not parsing succeeds.
      StreamUtil.close(in);
    }
  }

}
