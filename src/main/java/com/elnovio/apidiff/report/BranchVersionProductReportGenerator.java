/*
 * Runs one report pass for the configured app code over the from version only. It maps every
 * configured product name to its display name, fills a SingleReportConfiguration with the product,
 * its display name and a one-element version list, and hands it to the nested step. No pre-step is
 * set.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.api.ReportConfiguration;
import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.config.ConfigPlatform;
import com.elnovio.apidiff.config.ConfigProduct;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.version.Version;

import java.util.List;
import java.util.Map;

public class BranchVersionProductReportGenerator extends NestingDecoratorBase implements ReportCreator {
	public BranchVersionProductReportGenerator(NestedDecorator postExecute) {
		super(null, postExecute);
	}

	@Override
	public void createReport(ReportConfiguration configuration) {
    final ConfigMap config = configuration.getConfig();
    Map<String, String> productNames = Maps.newHashMap();
    
    for (ConfigPlatform platform : config.getPlatform()) {
      for (ConfigProduct product : platform.getProduct()) {
        productNames.put(product.getName(), product.getDisplayName());
      }
    }
    
    List<Version> versions = Lists.newArrayList(configuration.getFromVersion());
    String product = configuration.getAppCode();
    SingleReportConfiguration singleConfig = new SingleReportConfiguration(configuration);
    singleConfig.setProduct(product);
    // A product missing from the config gets a null display name.
    singleConfig.setProductName(productNames.get(product));
    singleConfig.setVersions(versions);
    super.executeInIteration(singleConfig);
	}
}
