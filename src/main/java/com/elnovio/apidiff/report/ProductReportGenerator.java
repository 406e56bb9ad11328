/*
 * Splits a report request into one pass per product. It runs the optional pre-step, then picks
 * versions in the app code's from-to range through ReportUtil, applying overrides and API diffs.
 * For each product it builds a SingleReportConfiguration with the display name, version list and
 * app code, and runs the nested step. IOExceptions from version preparation become
 * RuntimeExceptions.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.api.ReportConfiguration;
import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.config.ConfigPlatform;
import com.elnovio.apidiff.config.ConfigProduct;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.RangeProductVersionPredicate;
import com.elnovio.apidiff.version.Version;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ProductReportGenerator extends NestingDecoratorBase implements ReportCreator {
	public ProductReportGenerator(NestedDecorator preExecute, NestedDecorator postExecute) {
		super(preExecute, postExecute);
	}

	@Override
	public void createReport(ReportConfiguration configuration) {
		if (_preDecorator != null) {
			// When a pre-step is set, the incoming configuration must be a
			// SingleReportConfiguration, or this cast throws ClassCastException.
			_preDecorator.processReport((SingleReportConfiguration)configuration);
		}

    // create version configuration
    UpgradeDiffLogger.TEST.debug("Invoking versionConfigurator");
    Predicate<ProductVersion> predicate = new RangeProductVersionPredicate(configuration.getAppCode(),
        configuration.getFromVersion(), configuration.getToVersion());
    Multimap<String, Version> productToVersions = null;
    ConfigMap config = configuration.getConfig();
    
    try {
      Map<String, String> overrides = configuration.getOverrides();
      productToVersions = ReportUtil.prepareVersionsToReport(config, predicate, overrides, configuration.getApiDiffs());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    Map<String, String> productNames = Maps.newHashMap();
    
    for (ConfigPlatform platform : config.getPlatform()) {
    	for (ConfigProduct product : platform.getProduct()) {
    		productNames.put(product.getName(), product.getDisplayName());
    	}
    }
    
    for (String product : productToVersions.keySet()) {
  		// This cast assumes the multimap returns List values, as a list-backed multimap does.
  		List<Version> versions = (List<Version>) productToVersions.get(product);
    	SingleReportConfiguration singleConfig = new SingleReportConfiguration(configuration);
  		singleConfig.setProduct(product);
  		singleConfig.setProductName(productNames.get(product));
  		singleConfig.setVersions(versions);
  		// Unlike the branch generator, each pass sets its app code to its product.
  		singleConfig.setAppCode(product);
  		super.executeInIteration(singleConfig);
  	}
	}
}
