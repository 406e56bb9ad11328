/*
 * Mutable holder for everything one report run needs: the repository, diff files, application
 * code, version bounds, products, output directory, branch, overrides, config and report mode.
 * Every field starts null and is filled only through its setter. Each getter returns the stored
 * reference directly. Callers must set what their generators read before starting a run, because
 * nothing here checks for missing values.
 */
package com.elnovio.apidiff.api;

import com.elnovio.apidiff.apidump.APIDumpRepository;
import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.version.Version;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ReportConfiguration {
  private APIDumpRepository _repository;
  private List<APIDiffFile> _apiDiffs;
  private String _appCode;
  private Version _fromVersion;
  private Version _toVersion;
  /**
   * Each string key can map to several versions, so one key may list many versions rather than
   * just one.
   */
  private Multimap<String, Version> _products;
  private File _outputDirectory;
  private String _branch;
  /**
   * Kept as given; ApiAdditionsReportGenerator passes an empty immutable map here, so writing to
   * it from that path would throw.
   */
  private Map<String, String> _overrides;
  private ConfigMap _config;
  private ReportMode _reportMode;

  public String getBranch() {
    return _branch;
  }

  public void setBranch(String branch) {
    _branch = branch;
  }

  /**
   * Null until setReportMode is called; the additions generator sets it to ADD_ONLY.
   */
  public ReportMode getReportMode() {
    return _reportMode;
  }

  public Map<String, String> getOverrides() {
    return _overrides;
  }

  public void setOverrides(Map<String, String> overrides) {
    _overrides = overrides;
  }

  public ConfigMap getConfig() {
    return _config;
  }

  public void setConfig(ConfigMap config) {
    _config = config;
  }


  public Multimap<String, Version> getProducts() {
    return _products;
  }

  public void setProducts(Multimap<String, Version> products) {
    _products = products;
  }

  public APIDumpRepository getRepository() {
    return _repository;
  }

  public void setRepository(APIDumpRepository repository) {
    _repository = repository;
  }

  public List<APIDiffFile> getApiDiffs() {
    return _apiDiffs;
  }

  public void setApiDiffs(List<APIDiffFile> apiDiffs) {
    _apiDiffs = apiDiffs;
  }

  public String getAppCode() {
    return _appCode;
  }

  public void setAppCode(String appCode) {
    _appCode = appCode;
  }

  public Version getFromVersion() {
    return _fromVersion;
  }

  public void setFromVersion(Version fromVersion) {
    _fromVersion = fromVersion;
  }

  public Version getToVersion() {
    return _toVersion;
  }

  public void setToVersion(Version toVersion) {
    _toVersion = toVersion;
  }

  public void setOutputDirectory(File outputDirectory) {
    _outputDirectory = outputDirectory;
  }

  public File getOutputDirectory() {
    return _outputDirectory;
  }

  /**
   * Values appear in field order without labels, so the output must be read by position, and a
   * null field prints as null.
   */
  public String toString() {
    return Objects.toStringHelper(this)
        .addValue(_repository)
        .addValue(_apiDiffs)
        .addValue(_appCode)
        .addValue(_fromVersion)
        .addValue(_toVersion)
        .addValue(_products)
        .addValue(_outputDirectory)
        .addValue(_branch)
        .addValue(_overrides)
        .addValue(_config)
        .toString();
  }

  public void setReportMode(ReportMode reportMode) {
    _reportMode = reportMode;
  }
}
