/*
 * Loads an XML API dump into type records keyed by their simple form, either right away from a
 * stream or from a file on first request. A SAX pass with APIDiffContentHandler sends each element
 * to a handler that builds types, properties, methods, parameters and generic variables. These
 * handlers rely on element order for their current-type and current-method state, and endDocument
 * then swaps placeholder types for full ones. loadTypes adds getter methods to Java-loader types,
 * indexes the types by genSimple, and checks or adopts the dump id. Callers query features through
 * containsFeature, getAllRecords or the raw map.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.ToolVersion;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIExtendableTypeRecord;
import com.elnovio.apidiff.features.api.APIGenericVariableRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIOwnedRecord;
import com.elnovio.apidiff.features.api.APIParameterizable;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.features.api.APITypeRecordFactory;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Throwables;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.shaded.com.google.common.io.Closeables;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.util.StringUtil;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Dumps order by their ProductVersion through compareTo; with the stream constructor _dumpId is
 * filled in during loading, which runs inside that constructor.
 */
public class APIDumpFile implements Comparable<APIDumpFile> {
  private ProductVersion _dumpId;
  private Version _platformVersion;
  private TFile _file;

  /**
   * Null until loaded and non-null afterwards; lazyLoadTypes uses that null check as its only
   * loaded flag.
   */
  private Map<SimpleBasicTypeRecord, APIBasicTypeRecord> _typesBySimple;

  /**
   * Parses the whole stream at once, so the dump id and platform version come from the document
   * itself; no file is kept for a later reload.
   */
  public APIDumpFile(InputSupplier<? extends InputStream> input) throws Exception {
    loadTypes(input);
  }

  /**
   * Parses nothing yet: types, platform version and the id check wait for the first
   * getTypesBySimpleRepresentation call.
   */
  public APIDumpFile(ProductVersion id, TFile file) throws Exception {
    this._dumpId = id;
    this._file = file;
  }

  /**
   * Reads only the root element's platformVersion attribute and builds no types; returns null when
   * the root is not apidump or lacks that attribute.
   */
  public static Version parsePlatformVersion(InputSupplier<? extends InputStream> input)
      throws ParserConfigurationException, SAXException, IOException {
    // The AtomicReference is a mutable holder that the anonymous handler can write to.
    final AtomicReference<Version> platformVersion = new AtomicReference<>();
    try {
      parse(input, new DefaultHandler() {
        @Override
        public void startElement(
            final String uri,
            final String localName,
            final String qName,
            final Attributes attributes) throws SAXException {
          if (qName.equals("apidump")) {
            final String version = attributes.getValue("platformVersion");
            if (version != null) {
              platformVersion.set(new Version(version));
            }
          }
          // Thrown on the very first element, matched or not, so the parser never reads past the
          // root; the catch below swallows it.
          throw new StopParseException();
        }
      });
    } catch (StopParseException ignored) {}

    return platformVersion.get();
  }

  public ProductVersion getDumpId() {
    return _dumpId;
  }

  /**
   * Stays null for a file-backed dump until something else triggers loading, because this getter
   * does not load.
   */
  public Version getPlatformVersion() {
    return _platformVersion;
  }

  /**
   * Needs _dumpId to be set; for a stream-backed dump that happens during loading.
   */
  public Version getVersion() {
    return _dumpId.getVersion();
  }

  /**
   * Loads from _file once; a failure while parsing leaves the map null, so the next call parses
   * again.
   */
  private void lazyLoadTypes() throws IOException, SAXException, ParserConfigurationException {
    if (_typesBySimple == null) {
      loadTypes(new InputSupplier<InputStream>() {
        public InputStream getInput() throws IOException {
          return _file.inputStream();
        }
      });
    }
  }

  private void loadTypes(InputSupplier<? extends InputStream> input) throws IOException, SAXException, ParserConfigurationException {
    final APIDiffContentHandler handler = new APIDiffContentHandler();
    parse(input, handler);

    // The map is assigned before the getter methods are added and before the id check, so from
    // here on the dump counts as loaded even if a later step throws.
    this._typesBySimple = new HashMap<>();
    // Runs before indexing, so the stored types already carry the added getter methods.
    addGosuParserVirtualMethods(handler._types.values());
    for (APIBasicTypeRecord fullRecord : handler._types.values()) {
      APIBasicTypeRecord dup = _typesBySimple.put(fullRecord.genSimple(), fullRecord);
      // Each type in the handler map has a distinct simple key, so no two records should collide;
      // this is checked only when assertions are enabled.
      assert dup == null;
    }

    // A file-backed dump must contain the id it was created with: expecting app 1.1 but reading a
    // dump whose apidump element says 1.0 throws. A stream-backed dump has no expected id and
    // adopts whatever the document declares.
    if (_dumpId != null && !_dumpId.equals(handler._dumpId)) {
      throw new IllegalArgumentException("Expected " + _dumpId + " API dump, but loaded " + handler._dumpId);
    } else {
      _dumpId = handler._dumpId;
      _platformVersion = handler._platformVersion;
    }
  }

  private static void parse(final InputSupplier<? extends InputStream> input, final DefaultHandler handler)
      throws IOException, SAXException, ParserConfigurationException {
    // The stream is opened here and closed in the finally block whether parsing succeeds, fails or
    // is cut short by StopParseException.
    final InputStream inputStream = input.getInput();
    try {
      // External entities are not resolved when reading dump files
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      parser.parse(inputStream, handler);
    } finally {
      Closeables.closeQuietly(inputStream);
    }
  }

  /**
   * For types from the Java type loader, adds zero-argument getX and isX methods for each
   * non-static property. They are keyed by name and return type, so an existing method with the
   * same name and type is kept rather than duplicated. For example, a non-static property name of
   * type T yields getName and isName returning T unless those exist. Two declared zero-argument
   * methods with the same name and return type abort loading with a RuntimeException.
   */
  private void addGosuParserVirtualMethods(Collection<APIBasicTypeRecord> types) {
    for (APIBasicTypeRecord type : types) {
      if (type.getTypeLoader() == APIDumpTypeLoader.JavaTypeLoader) {
        HashMap<MethodTypeRecordPair, APIMethodRecord> methodMap = new HashMap<>();
        for (APIMethodRecord methodRecord : type.getMethods()) {
            if (methodRecord.getParameters().size() == 0) {
              // Only zero-parameter methods are keyed, since the generated getters take no
              // arguments; a non-null result from put means a duplicate.
              if (null != methodMap.put(new MethodTypeRecordPair(methodRecord.getName(), methodRecord.getType()), methodRecord)) {
                throw new RuntimeException("Duplicate method: " + methodRecord.getName() + " of type " + methodRecord.getType().toString());
              }
            }
        }

        for (APIPropertyRecord property : type.getProperties()) {
          if (!property.isStatic()) {
            final String methodName = "get" + StringUtil.capitalize(property.getName());
            if (!methodMap.containsKey(new MethodTypeRecordPair(methodName, property.getType()))) {
              APIMethodRecord methodRecord = type.createMethod(methodName, property.getType());
              // Recording the new method stops a later property with the same capitalized name and
              // type from adding it twice.
              methodMap.put(new MethodTypeRecordPair(methodRecord.getName(), methodRecord.getType()), methodRecord);
            }

            final String methodIsName = "is" + StringUtil.capitalize(property.getName());
            if (!methodMap.containsKey(new MethodTypeRecordPair(methodIsName, property.getType()))) {
              APIMethodRecord methodRecord = type.createMethod(methodIsName, property.getType());
              methodMap.put(new MethodTypeRecordPair(methodRecord.getName(), methodRecord.getType()), methodRecord);
            }
          }
        }
      }
    }
  }

  /**
   * Type records match by key. Owned records match only if their owning type is present and one of
   * its methods or properties has an equal simple form, found by a linear scan. Any other record
   * kind, or an unknown owner, gives false.
   */
  public boolean containsFeature(ISimplePrimaryRecord record) {
    if (record instanceof SimpleBasicTypeRecord && getTypesBySimpleRepresentation().containsKey(record)) {
      return true;
    } else if (record instanceof SimpleOwnedRecord
               && getTypesBySimpleRepresentation().containsKey(((SimpleOwnedRecord) record).getOwningType())) {
      APIBasicTypeRecord type = getTypesBySimpleRepresentation().get(((SimpleOwnedRecord)record).getOwningType());
      for (APIOwnedRecord ownedRecord : Iterables.concat(type.getMethods(), type.getProperties())) {
        if (record.equals(ownedRecord.genSimple())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Triggers loading on first use; Throwables.propagate rethrows any checked failure wrapped in a
   * RuntimeException, so the return is reached only after a successful load.
   */
  public Map<SimpleBasicTypeRecord, APIBasicTypeRecord> getTypesBySimpleRepresentation() {
    try {
      lazyLoadTypes();
    } catch (Exception ex) {
      Throwables.propagate(ex);
    }
    return _typesBySimple;
  }

  /**
   * Flattens the dump into each type's simple key, followed by the simple forms of its methods and
   * then its properties; the order of types follows HashMap iteration and is not fixed.
   */
  public Iterable<ISimplePrimaryRecord> getAllRecords() {
    ImmutableList.Builder<ISimplePrimaryRecord> records = ImmutableList.builder();
    for (Map.Entry<SimpleBasicTypeRecord, APIBasicTypeRecord> typeEntry : getTypesBySimpleRepresentation().entrySet()) {
      records.add(typeEntry.getKey());
      for (APIMethodRecord m : typeEntry.getValue().getMethods()) {
        records.add(m.genSimple());
      }
      for (APIPropertyRecord p : typeEntry.getValue().getProperties()) {
        records.add(p.genSimple());
      }
    }
    return records.build();
  }

  @Override
  public int compareTo(APIDumpFile o) {
    // Assumes both dumps have a dump id; the comparison is left to ProductVersion.
    return _dumpId.compareTo(o.getDumpId());
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("ProductVersion", _dumpId)
        .toString();
  }

  /**
   * SAX handler that builds the type map. Each element name maps to a Runnable, and startElement
   * stores the element's attributes and runs the matching one. The current type, method,
   * parameterizable and generic variable are replaced only by the next element of that kind and
   * never cleared when an element ends. So interfaces, properties and methods must follow their
   * type, parameters their method, and bounding types their generic variable.
   */
  private static class APIDiffContentHandler extends DefaultHandler {
    private ProductVersion _dumpId;
    private Version _platformVersion;
    private Attributes _attributes;
    private APIBasicTypeRecord _currentType;
    private APIMethodRecord _currentMethod;
    private APIParameterizable _currentParameterizable;
    private APIGenericVariableRecord _currentGenericVariable;

    private Map<String, Runnable> _handlers = Maps.newHashMap();
    /**
     * Holds only registered types: displaykey types always, and type elements only when
     * scriptable.
     */
    private Map<ISimpleTypeRecord, APIBasicTypeRecord> _types = Maps.newHashMap();

    @Override
    public void endDocument() throws SAXException {
      for (APIBasicTypeRecord type : _types.values()) {
        // Placeholders are resolved against the types registered so far.
        type.replacePlaceholdersWithFullTypes(_types);
      }

      // Basic types that were "created" by replacing placeholders with full types above should get added to the _types map
      Set<APIBasicTypeRecord> basicTypes = Sets.newHashSet();
      for (APIBasicTypeRecord type : _types.values()) {
        type.addBasicTypesToList(basicTypes);
      }

      // A reachable type whose key is already registered is left out, so the record registered
      // first for a key wins.
      for (APIBasicTypeRecord possiblePlaceholderType : basicTypes) {
        SimpleBasicTypeRecord simpleRecord = possiblePlaceholderType.genSimple();
        if (!_types.containsKey(simpleRecord)) {
          _types.put(simpleRecord, possiblePlaceholderType);
        }
      }
    }

    public APIDiffContentHandler() {
      _handlers.put("apidump", new Runnable() {
        public void run() {
          String name = _attributes.getValue("product");
          String value = _attributes.getValue("version");
          String tool = _attributes.getValue("toolversion");
          // A differing toolversion only logs a warning; loading continues.
          if (tool != null && !tool.equals(ToolVersion.getToolVersion()))
            UpgradeDiffLogger.TEST.warn("Warning: API dump was created with a different version of the tool (" + tool + "), current tool version is " + ToolVersion.getToolVersion());
          _dumpId = new ProductVersion(name, value);

          String platformVersion = _attributes.getValue("platformVersion");
          if (platformVersion != null) {
            _platformVersion = new Version(platformVersion);
          }
        }
      });
      _handlers.put("displaykey", new Runnable() {
        public void run() {
          String name = _attributes.getValue("name");
          String value = _attributes.getValue("value");
          // A display key becomes a basic type carrying its value; it is registered whatever its
          // attributes say and also becomes the current type.
          _currentType = new APIBasicTypeRecord(name, false);
          _currentType.setDisplayKeyValue(value);
          _types.put(_currentType.genSimple(), _currentType);
        }
      });
      _handlers.put("type", new Runnable() {
        public void run() {
          final String typeName = _attributes.getValue("name");
          final String scriptable = _attributes.getValue("scriptable");
          final String superType = _attributes.getValue("supertype");
          final String typeInfoClass = _attributes.getValue("typeInfoClass");
          // A missing deprecated attribute parses as false.
          final boolean isDeprecated = Boolean.parseBoolean(_attributes.getValue("deprecated"));

          APIDumpTypeLoader typeLoader = APIDumpTypeLoaderFactory.createAPIDiffTypeLoader(typeInfoClass);

          _currentType = new APIBasicTypeRecord(typeName, false, (APIExtendableTypeRecord) APITypeRecordFactory.createTypeRecord(superType), typeLoader);
          // Only an absent scriptable attribute or the exact string false skips registration; any
          // other value, such as true, registers the type. An unregistered type still becomes
          // current, so its members attach to a record kept out of the map.
          if (scriptable != null && !scriptable.equals("false")) {
            _types.put(_currentType.genSimple(), _currentType);
          }
          _currentType.setDeprecated(isDeprecated);
          // Generic variables that follow attach to this type until a scriptable method takes
          // over.
          _currentParameterizable = _currentType;
        }
      });
      _handlers.put("interface", new Runnable() {
        public void run() {
          APIExtendableTypeRecord anInterface = (APIExtendableTypeRecord) APITypeRecordFactory.createTypeRecord(_attributes.getValue("name"));
          _currentType.addInterface(anInterface);
        }
      });
      _handlers.put("genericVariable", new Runnable() {
        public void run() {
          String name = _attributes.getValue("name");
          _currentGenericVariable = new APIGenericVariableRecord(name);
          // After a non-scriptable method this is null, so the variable is built but attached to
          // nothing; bounding types still go to it.
          if (_currentParameterizable != null) {
            _currentParameterizable.addGenericVariable(_currentGenericVariable);
          }
        }
      });
      _handlers.put("boundingType", new Runnable() {
        public void run() {
          String name = _attributes.getValue("name");
          _currentGenericVariable.addBoundingType(APITypeRecordFactory.createTypeRecord(name));
        }
      });
      _handlers.put("property", new Runnable() {
        public void run() {
          // Scriptable is false from the dump of any element that is not scriptable. We cant do anything with it.
          String scriptable = _attributes.getValue("scriptable");
          if (scriptable != null && !scriptable.equals("false")) {

            String propertyName = _attributes.getValue("name");
            String propertyType = _attributes.getValue("type");
            String isStatic = _attributes.getValue("static");
            boolean isDeprecated = Boolean.parseBoolean(_attributes.getValue("deprecated"));

            _currentType.createProperty(propertyName, APITypeRecordFactory.createTypeRecord(propertyType), Boolean.parseBoolean(isStatic), isDeprecated);
          }
        }
      });
      _handlers.put("method", new Runnable() {
        public void run() {
          String methodName = _attributes.getValue("name");
          String returnType = _attributes.getValue("returnType");
          String scriptable = _attributes.getValue("scriptable");
          String isStatic = _attributes.getValue("static");
          final boolean isDeprecated = Boolean.parseBoolean(_attributes.getValue("deprecated"));

          // A method without a scriptable attribute is handled like scriptable false.
          if (scriptable != null && !scriptable.equals("false")) {
            _currentMethod = _currentType.createMethod(methodName, APITypeRecordFactory.createTypeRecord(returnType), Boolean.parseBoolean(isStatic), isDeprecated);
            _currentParameterizable = _currentMethod;
          } else {
            // Scriptable = false -- we cant do anything with this method.
            _currentMethod = null;
            // Clearing both keeps the parameters and generic variables of a skipped method from
            // landing on the previous method.
            _currentParameterizable = null;
          }
        }
      });
      _handlers.put("parameter", new Runnable() {
        public void run() {
          String paramType = _attributes.getValue("type");
          // Parameters are appended in document order, which gives the method's signature order.
          if (_currentMethod != null) {
            _currentMethod.getParameters().add(APITypeRecordFactory.createTypeRecord(paramType));
          }
        }
      });
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Elements with no handler are ignored.
      Runnable r = _handlers.get(qName);
      if (r != null) {
        _attributes = attributes;
        r.run();
      }
    }
  }

  /**
   * Used only to abort parsing early in parsePlatformVersion; as a SAXException it may be thrown
   * from a handler method.
   */
  private static class StopParseException extends SAXException {
  }

  /**
   * Map key of method name plus return type, used to find an existing zero-argument method before
   * a getter is added. Equality depends on APITypeRecord equals and hashCode, and a null matches
   * only a null.
   */
  private static class MethodTypeRecordPair {
    private final String _methodName;
    private final APITypeRecord _typeRecord;

    public MethodTypeRecordPair(String methodName, APITypeRecord typeRecord) {
      _methodName = methodName;
      _typeRecord = typeRecord;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MethodTypeRecordPair that = (MethodTypeRecordPair) o;

      if (_methodName != null ? !_methodName.equals(that._methodName) : that._methodName != null) return false;
      if (_typeRecord != null ? !_typeRecord.equals(that._typeRecord) : that._typeRecord != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = _methodName != null ? _methodName.hashCode() : 0;
      result = 31 * result + (_typeRecord != null ? _typeRecord.hashCode() : 0);
      return result;
    }
  }
}
