/*
 * Holds the state for generating reports for one product. It starts from the shared report
 * settings, adds the product's versions and dumps, and tracks the pair of dumps being compared at
 * the moment. It also collects every report produced. SingleProductReportGenerator rewrites the
 * base pair before each nested call, so generators see the current pair only during that call.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.api.ReportConfiguration;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.version.Version;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A configuration holder for handling any diffs specific to a product being processed.
 */
public class SingleReportConfiguration
  extends ReportConfiguration
{
  /**
   * Product identifier, kept separately from the display name in _productName, which appears in
   * report titles.
   */
  private String _product;
  private String _productName;
  /**
   * SingleProductReportGenerator sorts this list in place and then reads _dumps at the same index,
   * so entry i of _dumps must belong to the i-th version after sorting.
   */
  private List<Version> _versions;
  private List<APIDumpFile> _dumps;
  /**
   * Overwritten for each from/to pair; generators must read it during the nested call, not later.
   */
  private APIDumpFile _baseFrom;
  private APIDumpFile _baseTo;
  /**
   * Reports accumulate across every processed pair, until a console writer takes out the one it
   * prints. Being a set, it collapses reports that are equal by ApiDiffReport's own equality.
   */
  private Set<ApiDiffReport> _reports = new HashSet<ApiDiffReport>();


  public SingleReportConfiguration()
  {
  }

  /**
   * Copies the shared settings by reference from the given configuration. Product, versions, dumps
   * and the base pair stay null until set.
   */
  public SingleReportConfiguration( final ReportConfiguration configuration )
  {
    this();
    super.setApiDiffs( configuration.getApiDiffs() );
    super.setAppCode( configuration.getAppCode() );
    super.setConfig( configuration.getConfig() );
    super.setFromVersion( configuration.getFromVersion() );
    super.setToVersion( configuration.getToVersion() );
    super.setRepository( configuration.getRepository() );
    super.setOutputDirectory( configuration.getOutputDirectory() );
    super.setProducts( configuration.getProducts() );
    super.setBranch( configuration.getBranch() );
    super.setOverrides( configuration.getOverrides() );
    super.setReportMode( configuration.getReportMode() );
  }

  /**
   * Returns the live set, so callers see and affect later additions.
   */
  public Set<ApiDiffReport> getReports()
  {
    return _reports;
  }

  public void addReport( ApiDiffReport report )
  {
    _reports.add( report );
  }

  public APIDumpFile getBaseFrom()
  {
    return _baseFrom;
  }

  public void setBaseFrom( final APIDumpFile baseFrom )
  {
    _baseFrom = baseFrom;
  }

  public APIDumpFile getBaseTo()
  {
    return _baseTo;
  }

  public void setBaseTo( final APIDumpFile baseTo )
  {
    _baseTo = baseTo;
  }

  public String getProduct()
  {
    return _product;
  }

  public void setProduct( final String product )
  {
    _product = product;
  }

  public String getProductName()
  {
    return _productName;
  }

  public void setProductName( final String productName )
  {
    _productName = productName;
  }

  public List<Version> getVersions()
  {
    return _versions;
  }

  public void setVersions( final List<Version> versions )
  {
    _versions = versions;
  }

  public List<APIDumpFile> getDumps()
  {
    return _dumps;
  }

  public void setDumps( final List<APIDumpFile> dumps )
  {
    _dumps = dumps;
  }
}
