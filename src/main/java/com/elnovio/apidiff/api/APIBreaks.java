/*
 * Checks that recorded API diff files stay consistent with API dumps of released product versions
 * and of the current branch. A caller first configures an instance through chained setters: the
 * versions to compare (directly or derived from a branch in the release configuration), where the
 * branch dump comes from, and cleaning, fixing and sorting flags. It then calls an assert method.
 * assertNoAPIBreakage runs fail conditions in three stages, loading dumps through the inner
 * DumpLoader between the first and second stages. forVersions or forBranch must run before
 * assertNoAPIBreakage, because the checked version list is iterated there.
 */
package com.elnovio.apidiff.api;

import com.elnovio.apidiff.Defaults;
import com.elnovio.apidiff.ToolVersion;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.APIDumpFileComparator;
import com.elnovio.apidiff.apidump.APIDumpRepository;
import com.elnovio.apidiff.apidump.APIDumpRepositoryFactory;
import com.elnovio.apidiff.failconditions.AppApiDiffFileHasOtherAppRecordsCondition;
import com.elnovio.apidiff.failconditions.DiffFileChangedCondition;
import com.elnovio.apidiff.failconditions.FailCondition;
import com.elnovio.apidiff.failconditions.FailConditionHandler;
import com.elnovio.apidiff.failconditions.FailConditionHandlerStage;
import com.elnovio.apidiff.failconditions.InvalidRenameCondition;
import com.elnovio.apidiff.failconditions.RemovalsHaveNoDescriptionCondition;
import com.elnovio.apidiff.failconditions.RenamesAndDisplayKeysHaveDescriptionCondition;
import com.elnovio.apidiff.failconditions.UnassociatedRecordsCondition;
import com.elnovio.apidiff.failconditions.UnrecordedFeatureRemovalsCondition;
import com.elnovio.apidiff.failconditions.UnresolvableDuplicateCondition;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.file.APIDiffDuplicateUtil;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.file.APIDiffUtil;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Optional;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Collections2;
import com.elnovio.apidiff.shaded.com.google.common.collect.ComparisonChain;
import com.elnovio.apidiff.shaded.com.google.common.collect.HashMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMap;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableSet;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Ordering;
import com.elnovio.apidiff.shaded.com.google.common.collect.SetMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Releases;
import com.elnovio.apidiff.version.Version;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class encapsulates the logic of checking API breakages prevention workflow.
 */

public class APIBreaks {

  /**
   * The platform product code: only this product may pass versions for other products, and only
   * for it are the compared records narrowed to those shared by all products.
   */
  public static final String PL_CODE = "pl";

  private final String _product;
  private final Releases _releases;

  private boolean _printDifferences = true;
  /**
   * Three states: null means no runtime dump is requested, absent means the branch is dumped in
   * memory, and present gives the directory where the dump file is cached.
   */
  private Optional<File> _dumpBranch;
  /**
   * A prebuilt branch dump, used only when no runtime dump is requested.
   */
  private APIDumpFile _branchDump;

  private boolean _clean = false;
  private boolean _fix = false;
  private boolean _sort = false;

  /**
   * Versions whose dumps are checked, oldest first, each flagged with whether it takes part in the
   * comparison.
   */
  private List<CheckedVersion> _versions;
  /**
   * Read only when a DumpLoader is created, so it must be set before an assert method runs.
   */
  private String _repository = Defaults.P4_REP_LOCATION;

  /**
   * Property defines whether branch versions (versions zero with suffix
   * '.dev.xxxx') are taken into account.
   */
  private boolean _ignoreBranchVersions = false;

  /**
   * Set only by forBranch; when present, assertPublicDescriptionsOk drops versions not released in
   * this branch.
   */
  private String _branch = null;
  /**
   * Optional pinned previous-branch versions per product; without them the latest previous-branch
   * release of each product is used.
   */
  private Map<String, Version> _prevBranchVersions;
  /**
   * Only this product's previous-branch dumps are compared; the others are loaded solely for
   * platform record detection.
   */
  private String _prevBranchMainProduct;

  public APIBreaks(String product) throws Exception {
    this(product, Defaults.P4_CONFIG_LOCATION);
  }

  public APIBreaks(String product, String config) throws Exception {
    _product = product;
    _releases = new Releases(FileUtil.lookupConfig(config));
  }

  public APIBreaks forVersions(Version... versions) {
    return forVersions(Arrays.asList(versions));
  }

  public APIBreaks forVersions(String... versions) {
    return forVersions(Iterables.transform(Arrays.asList(versions), new Function<String, Version>() {
      @Override
      public Version apply(String input) {
        return new Version(input);
      }
    }));
  }

  private APIBreaks forVersions(Iterable<Version> versions) {
    // The versions are sorted ascending, so input "2.1","1.0" yields 1.0 then 2.1, and each
    // version is bound to this product and marked for comparison.
    versions = Ordering.natural().sortedCopy(versions);
    _versions = ImmutableList.copyOf(Iterables.transform(versions, new Function<Version, CheckedVersion>() {
      @Override
      public APIBreaks.CheckedVersion apply(Version input) {
        return new CheckedVersion(new ProductVersion(_product, input), true);
      }
    }));
    return this;
  }

  public APIBreaks forPreviousBranchVersion(String version) {
    // This product is used as its own main product for the previous branch.
    return forPreviousBranchVersions(_product, Collections.singletonMap(_product, version));
  }

  public APIBreaks forPreviousBranchVersions(String mainProductId, Map<String, String> versionByProduct) {
    checkVersionMap(versionByProduct);
    _prevBranchVersions = ImmutableMap.copyOf(Maps.transformValues(versionByProduct, new Function<String, Version>() {
      public Version apply(String version) {
        return new Version(version);
      }
    }));
    _prevBranchMainProduct = mainProductId;
    return this;
  }

  public APIBreaks forBranch(String branch, String version) throws Exception {
    return forBranch(branch, Collections.singletonMap(_product, version));
  }

  public APIBreaks forBranch(String branch, Map<String, String> versionByProduct) throws Exception {
    checkVersionMap(versionByProduct);
    // Any ".dev." suffix is cut off, so "3.2.dev.145" becomes 3.2, which then serves as the
    // exclusive upper bound for this branch's releases.
    Map<String, Version> lastVersionByProductExclusive =
        ImmutableMap.copyOf(Maps.transformValues(versionByProduct, new Function<String, Version>() {
          public Version apply(String version) {
            int pos = version.indexOf(".dev.");
            if (pos >= 0) {
              version = version.substring(0, pos);
            }
            return new Version(version);
          }
        }));
    UpgradeDiffLogger.TEST.info("Last branch versions {}",
        Collections2.transform(lastVersionByProductExclusive.entrySet(),
            new Function<Map.Entry<String, Version>, ProductVersion>() {
              @Override
              public ProductVersion apply(Map.Entry<String, Version> input) {
                return new ProductVersion(input.getKey(), input.getValue());
              }
            }));
    _branch = branch;
    // Previous-branch and current-branch releases both come from the release configuration.
    _versions = detectVersions(lastVersionByProductExclusive, branch);
    UpgradeDiffLogger.TEST.info("Checking branch against released versions {}", _versions);
    return this;
  }

  private void checkVersionMap(Map<String, String> versionByProduct) {
    // Only the platform product may name other products. For example, product "a1" given keys a1
    // and pl is rejected, while an empty map passes.
    Sets.SetView<String> otherProducts = Sets.difference(versionByProduct.keySet(), Collections.singleton(_product));
    if (!_product.equals(PL_CODE) && !otherProducts.isEmpty()) {
      throw new IllegalArgumentException("Could not compare " + _product + " against " + otherProducts);
    }
  }

  public APIBreaks dumpBranch() {
    return dumpBranch(null);
  }

  public APIBreaks dumpBranch(File directory) {
    // A missing directory is accepted and created later by DumpLoader; an existing path that is
    // not a directory is rejected.
    if ((directory != null) && directory.exists() && !directory.isDirectory()) {
      throw new IllegalArgumentException(directory + " is not a directory");
    }
    // A null argument becomes absent, which makes the branch dump in memory rather than into a
    // file.
    _dumpBranch = Optional.fromNullable(directory);
    return this;
  }

  public APIBreaks branchDump(APIDumpFile branchDump) {
    _branchDump = branchDump;
    return this;
  }

  public APIBreaks repository(String repository) {
    _repository = repository;
    return this;
  }

  /**
   * Indicates whether implicit cleaning up will be done. Automatically cleaning up means
   * that apidiffs file entries (records) which are missing in the current dump will be
   * removed. This procedure will be done only if there are no any other errors which
   * is checked before.
   */
  public APIBreaks clean(boolean clean) {
    _clean = clean;
    return this;
  }

  /**
   * Indicates whether the apidiffs file should be fixed if there are any inconsistencies.
   */
  public APIBreaks fix(boolean fix) {
    _fix = fix;
    return this;
  }

  public APIBreaks sort(boolean sort) {
    _sort = sort;
    return this;
  }

  /**
   * Indicates whether a source diff file should be printed if inconsistencies have been detected.
   */
  public APIBreaks printDifferences(boolean printDifferences) {
    _printDifferences = printDifferences;
    return this;
  }

  public APIBreaks ignoreBranchVersions(boolean ignoreBranchVersions) {
    _ignoreBranchVersions = ignoreBranchVersions;
    return this;
  }

  public void assertPublicDescriptionsOk(File diffFile, boolean appOnly) throws IOException {
    assertPublicDescriptionsOk(new APIDiffFile(TFileFactory.file(diffFile), _ignoreBranchVersions), appOnly);
  }

  public void assertPublicDescriptionsOk(APIDiffFile diffFile, boolean appOnly) {
    // Adjustments are made in memory before any condition is built: descriptions are stripped from
    // renames and display keys, versions outside the branch are pruned, and records are optionally
    // sorted. The changed-file condition therefore receives the adjusted file.
    APIDiffUtil.removePublicDescriptionFromRenamesAndDisplayKeys(diffFile.getApiDiffs());
    if (_branch != null) {
      Set<Version> versions = Sets.newHashSet();
      // Gathers this product's version from every release of the branch; releases that lack this
      // product return null and are skipped.
      for (Releases.VersionInfo versionInfo : _releases.getVersions(_branch)) {
        Version version = versionInfo.getVersionOrNull(_product);
        if (version != null) {
          versions.add(version);
        }
      }
      APIDiffUtil.removeExtraVersions(diffFile, _product, versions);
    }
    if (_sort) {
      diffFile.sortRecords();
    }

    FailCondition[] failures;
    // App-only checks add one condition about records belonging to other apps.
    if (appOnly) {
      failures = new FailCondition[] {
          new RemovalsHaveNoDescriptionCondition(_product, diffFile),
          new RenamesAndDisplayKeysHaveDescriptionCondition(_product, diffFile),
          new AppApiDiffFileHasOtherAppRecordsCondition(_product, diffFile),
          new DiffFileChangedCondition(_printDifferences, _fix, diffFile),
      };
    } else {
      failures = new FailCondition[] {
          new RemovalsHaveNoDescriptionCondition(_product, diffFile),
          new RenamesAndDisplayKeysHaveDescriptionCondition(_product, diffFile),
          new DiffFileChangedCondition(_printDifferences, _fix, diffFile),
      };
    }
    // All conditions form a single stage, evaluated at once.
    FailConditionHandlerStage conditionHandler = new FailConditionHandlerStage(failures);
    conditionHandler.failIfNeeded();
  }

  public void assertNoAPIBreakage(APIDiffFile... diffFiles) throws Exception {
    // Duplicates are marked across every file before any condition is constructed.
    APIDiffDuplicateUtil.markDuplicateAPIDiffs(_product, Iterables.concat(diffFiles));

    // Stages are returned by next() in the order they are added: duplicates, then renames and
    // unrecorded removals, then unassociated records and file changes.
    FailConditionHandler handler = new FailConditionHandler();

    // Check duplicate API diffs
    // Should be the first because incorrect records produce errors in the following steps
    handler.addStage(new UnresolvableDuplicateCondition(diffFiles));

    // Before checking of additions/deletions check renamings and
    // unrecorded feature removals
    FailCondition[] failuresStage2 = new FailCondition[] {
        new InvalidRenameCondition(_product, diffFiles),
        new UnrecordedFeatureRemovalsCondition(),
    };
    handler.addStage(failuresStage2);

    // One slot holds the unassociated-records condition and one slot each diff file, so two files
    // give three conditions.
    FailCondition[] conditions = new FailCondition[diffFiles.length + 1];

    // Check unassociated records
    conditions[0] = new UnassociatedRecordsCondition(diffFiles);

    // Check whether the diff files have been changed
    for (int i = 0; i < diffFiles.length; i++) {
      conditions[i + 1] = new DiffFileChangedCondition(_printDifferences, _fix, diffFiles[i]);
    }
    handler.addStage(conditions);

    // Fail on unresolvable duplicates
    handler.next().failIfNeeded();

    // Ok... we have no obvious destruction so we can try to find out
    // hidden destruction... If some record exists in current runtime
    // dump and does not exists in old versions or which was deleted
    // without deletion record.
    // Load all dump files, old first
    DumpLoader loader = new DumpLoader();
    // Only versions flagged for comparison are loaded here, and DumpLoader caches them.
    List<APIDumpFile> dumpFiles = Lists.newArrayList();
    for (CheckedVersion version : _versions) {
      if (version._useForComparison) {
        dumpFiles.add(loader.loadDump(version._version, true));
      }
    }
    // The branch dump is appended last, making it the newest. A requested runtime dump takes
    // precedence over a supplied one; with neither, only released dumps are compared.
    if (_dumpBranch != null) {
      dumpFiles.add(loader.dumpRuntime(_dumpBranch));
    } else if (_branchDump != null) {
      dumpFiles.add(_branchDump);
    }
    // Reversal puts the newest dump first, so [1.0, 2.0, branch] becomes [branch, 2.0, 1.0].
    Collections.reverse(dumpFiles);

    APIDumpFileComparator.TypeFilter typeFilter;
    // For the platform, only records found in the dumps of every checked product are compared.
    if (_product.equals(PL_CODE)) {
      // We intend to check platform-level records. To get rid of app-level records, we need a comparison context, which is multiple derivatives
      Set<ISimplePrimaryRecord> acceptedRecords = getPlatformRecords(loader);
      typeFilter = new APIDumpFileComparator.TypeFilter(acceptedRecords);
    } else {
      typeFilter = APIDumpFileComparator.TypeFilter.ALL;
    }

    // The comparison may adjust the diff files, and the records it reports missing are given to
    // the handler before the second stage is evaluated.
    Collection<APIDiff<?>> missingRecords
        = APIDumpFileComparator.diffAPIDumpFilesAndAdjustExceptionsFiles(diffFiles, dumpFiles, _product, typeFilter);
    handler.setMissingRecords(missingRecords);
    // Check renames and unrecorded feature removals
    handler.next().failIfNeeded();

    // The third stage is fetched first. Cleaning removes unassociated records only once the first
    // two stages have been checked, and before this stage is evaluated.
    FailConditionHandlerStage stage3 = handler.next();
    if (_clean) {
      for (APIDiffFile diffFile : diffFiles) {
        APIDiffUtil.removeUnassociatedRecords(diffFile);
      }
    }
    stage3.failIfNeeded();
  }

  /**
   * Dumps this branch's runtime, and deliver it to given location.
   * The dump file is placed in a tool version subdirectory and named
   * dump-$branch-$changeListNumber-$platform-$product-$branchVersion.xml
   */
  public void deliverUpgradeDiffFile(String branch, String path, String changeListNumber, String platform, String branchVersion) throws Exception {
    // An existing file is left alone, so repeated calls with the same arguments do not dump again.
    File destFile = genDestFile(branch, changeListNumber, platform, branchVersion, new File(path));
    if (!destFile.exists()) {
      new InternalJavaDumpGenerator().createBranchDumpFile("Branch", "Branch", destFile);
    }
  }

  protected File genDestFile(String branch, String changeListNumber, String platform, String branchVersion, File baseDir) throws IOException {
    // This check runs only when Java assertions are enabled.
    assert baseDir.exists();
    File versionDir = new File(baseDir, "v" + ToolVersion.getToolVersion());
    // For example, branch "main", change list "1234", platform "x64", product "pl", version "5.0"
    // and tool version 1.1 give v1.1/dump-main-1234-x64-pl-5.0.xml.
    File destFile = new File(versionDir, "dump-" + branch + "-" + changeListNumber + "-" + platform + "-" + _product + "-" + branchVersion + ".xml");
    Files.createParentDirs(destFile);
    return destFile;
  }

  public void assertNoAPIBreakage(File... files) throws Exception {
    APIDiffFile[] diffFiles = new APIDiffFile[files.length];
    for (int i = 0, len = files.length; i < len; i++) {
      // Each file is parsed with the current branch-version setting, so ignoreBranchVersions must
      // be set before this call.
      diffFiles[i] = new APIDiffFile(TFileFactory.file(files[i]), _ignoreBranchVersions);
    }
    assertNoAPIBreakage(diffFiles);
  }

  /**
   * Builds the checked list with previous-branch releases first and then the current branch's
   * earlier releases, each group sorted by this product's version (missing first) and then by app.
   */
  private List<CheckedVersion> detectVersions(Map<String, Version> branchVersionByProduct, String branch) throws Exception {
    Preconditions.checkArgument(!branchVersionByProduct.isEmpty(), "Current branch version is not specified!");
    Preconditions.checkNotNull(branch, "Current branch name is not specified!");

    Ordering<Releases.VersionInfo> versionComparator = Ordering.from(new Comparator<Releases.VersionInfo>() {
      @Override
      public int compare(Releases.VersionInfo v1, Releases.VersionInfo v2) {
        return ComparisonChain.start()
            .compare(v1.getVersionOrNull(_product), v2.getVersionOrNull(_product), Ordering.natural().nullsFirst())
            .compare(v1.getProductVersion().getApp(), v2.getProductVersion().getApp())
            .result();
      }
    });

    ImmutableList.Builder<CheckedVersion> result = ImmutableList.builder();

    // Detect versions of dumps to be touched in previous branch
    List<Releases.VersionInfo> prevVersions = versionComparator.sortedCopy(detectPrevBranchVersionInfo(branchVersionByProduct.keySet(), branch));
    for (Releases.VersionInfo v : prevVersions) {
      // Previous-branch dumps take part in the comparison only for the main product, and if
      // forPreviousBranchVersions was never called none of them do.
      result.add(new CheckedVersion(v.getProductVersion(), v.getProductVersion().getApp().equals(_prevBranchMainProduct)));
    }

    // Detect versions of dumps to be loaded ahead of upgradediff dump (exclusive)
    List<Releases.VersionInfo> curVersions = versionComparator.sortedCopy(detectCurBranchVersionInfo(branchVersionByProduct, branch));
    // there could be dump files for many versions
    Set<Version> uniqueProductVersions = Sets.newHashSet();
    for (Releases.VersionInfo v : curVersions) {
      boolean unique = uniqueProductVersions.add(v.getVersionOrNull(_product));
      result.add(new CheckedVersion(v.getProductVersion(), unique));
    }

    return result.build();
  }


  /**
   * Detect versions which happened in current branch so far
   */
  private List<Releases.VersionInfo> detectCurBranchVersionInfo(Map<String, Version> branchVersionByProduct, String branch) {
    // Keeps each product's releases strictly below its bound, so a bound of 3.2 keeps 3.0 and 3.1
    // but not 3.2.
    List<Releases.VersionInfo> results = Lists.newArrayList();
    Multimap<String, Releases.VersionInfo> versionsByProduct = getBranchVersionsByProduct(branch);
    for (Map.Entry<String, Version> e : branchVersionByProduct.entrySet()) {
      Version maxVersionExclusive = e.getValue();
      for (Releases.VersionInfo v : versionsByProduct.get(e.getKey())) {
        if (v.getProductVersion().getVersion().compareTo(maxVersionExclusive) < 0) {
          results.add(v);
        }
      }
    }
    return results;
  }

  /**
   * Detects, for each product, the requested or else the latest version
   * released in the previous branch.
   */
  private List<Releases.VersionInfo> detectPrevBranchVersionInfo(Set<String> allProducts, String branch) {
    final String prevBranch = _releases.getPreviousBranch(branch);
    UpgradeDiffLogger.TEST.info("Current name branch is '" + branch + "', previous branch name is '" + prevBranch + "'");

    List<Releases.VersionInfo> result = Lists.newArrayList();
    Multimap<String, Releases.VersionInfo> prevVersionsByProduct = getBranchVersionsByProduct(prevBranch);

    for (final String app : allProducts) {
      // A pinned version must exist in the previous branch or an exception is thrown. Otherwise
      // the newest release is taken, and a product with no releases there is skipped.
      final Version requestedPrevVersion = _prevBranchVersions != null ? _prevBranchVersions.get(app) : null;

      Collection<Releases.VersionInfo> allPrevVersions = prevVersionsByProduct.get(app);
      final Releases.VersionInfo versionInfo;
      if (requestedPrevVersion != null) {
        versionInfo = Iterables.find(allPrevVersions, new Predicate<Releases.VersionInfo>() {
          @Override
          public boolean apply(Releases.VersionInfo input) {
            return input.getProductVersion().getVersion().equals(requestedPrevVersion);
          }
        }, null);
        if (versionInfo == null) {
          throw new IllegalArgumentException("Version given as previous branch version ("
              + requestedPrevVersion + ") does not belong to the detected previous branch (" + prevBranch);
        }
      } else {
        if (allPrevVersions.isEmpty()) {
          // no max version
          continue;
        }
        versionInfo = Ordering.natural().max(allPrevVersions);
      }
      result.add(versionInfo);
    }
    return result;
  }

  private Multimap<String, Releases.VersionInfo> getBranchVersionsByProduct(String branch) {
    // Groups the branch's releases by app id, preserving the order the release configuration
    // returns.
    ImmutableMultimap.Builder<String, Releases.VersionInfo> result = ImmutableMultimap.builder();
    for (Releases.VersionInfo v : _releases.getVersions(branch)) {
      result.put(v.getProductVersion().getApp(), v);
    }
    return result.build();
  }

  /**
   * Defines the condition to keep only pl-level records out of all platforms supported
   */
  private Set<ISimplePrimaryRecord> getPlatformRecords(DumpLoader dumpLoader) throws Exception {
    // Requires the checked versions set by forVersions or forBranch.
    if (_versions == null) {
      throw new IllegalStateException();
    }

    // Detect platform-level records: those present in the dumps of all checked products.
    Set<String> allProducts = ImmutableSet.copyOf(Collections2.transform(_versions, new Function<CheckedVersion, String>() {
      @Override
      public String apply(CheckedVersion input) {
        return input._version.getApp();
      }
    }));

    // Detecting shared records needs at least two distinct products.
    if (allProducts.size() < 2) {
      throw new IllegalStateException("Single product release is not enough to run the test for " + _product + " All checked versions: " + _versions);
    }

    // Maps each record to the set of products whose dumps contain it; loading without caching
    // keeps these dumps out of the compared-dump cache unless they are already in it.
    SetMultimap<ISimplePrimaryRecord, String> records = HashMultimap.create();
    for (CheckedVersion version : _versions) {
      APIDumpFile dump = dumpLoader.loadDump(version._version, false);
      for (ISimplePrimaryRecord record : dump.getAllRecords()) {
        records.put(record, version._version.getApp());
      }
    }
    Set<ISimplePrimaryRecord> platformRecords = Sets.newHashSet();
    for (Map.Entry<ISimplePrimaryRecord, Collection<String>> e : records.asMap().entrySet()) {
      // A record is kept only if every product has it, so with products pl, a and b, a record seen
      // in pl and a only is dropped.
      if (e.getValue().containsAll(allProducts)) {
        platformRecords.add(e.getKey());
      }
    }
    return platformRecords;
  }

  /**
   * Module which isolates fetching, loading and caching of the dumps.
   */
  private class DumpLoader {

    /**
     * The repository is resolved once, when the loader is created.
     */
    private final APIDumpRepository _dumpFactory = APIDumpRepositoryFactory.getFactory(_repository);
    private final Map<ProductVersion, APIDumpFile> _loadedDumps = Maps.newHashMap();

    /**
     * With a cache directory, an existing dump file is reused and otherwise generated into it
     * first; without one, the branch is dumped in memory.
     */
    public APIDumpFile dumpRuntime(Optional<File> dumpCache) throws Exception {
      InternalJavaDumpGenerator generator = new InternalJavaDumpGenerator();

      APIDumpFile generatedDump;
      if (dumpCache.isPresent()) {
        File file = new File(dumpCache.get(), generator.getProductCode() + "-dump.xml");
        if (!file.exists()) {
          UpgradeDiffLogger.TEST.info("Dumping branch into {}", file);
          Files.createParentDirs(file);
          generator.createBranchDumpFile("Branch", "Branch", file);
        }
        UpgradeDiffLogger.TEST.info("Loading branch from {}", file);
        generatedDump = new APIDumpFile(Files.newInputStreamSupplier(file));
      } else {
        UpgradeDiffLogger.TEST.info("Dumping branch");
        generatedDump = generator.createBranchDump("Branch", "Branch");
      }
      UpgradeDiffLogger.TEST.info("Done.");
      return generatedDump;
    }

    /**
     * Cached dumps are returned whatever the cache flag is; the flag only decides whether a newly
     * loaded dump is stored.
     */
    public APIDumpFile loadDump(ProductVersion version, boolean cache) throws Exception {
      APIDumpFile dump = _loadedDumps.get(version);
      if (dump == null) {
        UpgradeDiffLogger.TEST.info("Loading dump for version " + version);
        dump = new APIDumpFile(_dumpFactory.loadDump(version));
        if (cache) {
          _loadedDumps.put(version, dump);
        }
      }
      return dump;
    }
  }

  /**
   * Pairs a product version with whether its dump is compared or only loaded for platform record
   * detection.
   */
  private static class CheckedVersion {
    private final ProductVersion _version;
    private final boolean _useForComparison;

    public CheckedVersion(ProductVersion version, boolean useForComparison) {
      _version = version;
      _useForComparison = useForComparison;
    }

    @Override
    public String toString() {
      return _version.toString();
    }
  }
}
