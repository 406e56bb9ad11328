/*
 * Reflects over the product classes on this JVM's class path and writes their API as an XML dump,
 * and also writes and polls a one-word status file so that another process can wait for a dump.
 * writeDump asks the runtime for its product code through the invoker, then calls
 * findProductTypes. That scans each class path directory and jar, including those named by
 * manifest Class-Path entries, and loads the matching classes without initializing them. writeDump
 * then writes each type with writeType, turning reflective types into names with typeName. The
 * two-file createBranchDumpFile writes a dump and a status, and waitForDump is the polling side
 * that reads that status.
 */
package com.elnovio.apidiff.api;

import com.elnovio.apidiff.ToolVersion;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.util.StringUtil;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Dumps the API of the product runtime this JVM runs by "internal Java" reflection: the public
 * classes on the class path under the product prefixes (com.elnovio., gw., soap.), less this
 * tool's own package, with their supertypes, interfaces, type variables, JavaBeans properties and
 * public methods, in the format {@link APIDumpFile} reads.
 * <p/>
 * The product's classes are reached only by name, through a {@link ReflectionInvoker}.
 */
public class InternalJavaDumpGenerator {

  /**
   * The type info the dumped types name: APIDumpTypeLoaderFactory maps it to the Java type loader.
   */
  private static final String TYPE_INFO_CLASS = "com.elnovio.apidiff.api.JavaTypeInfo";
  /**
   * Its static getEnabledProductCode gives the product code; it is reached only by name, through
   * the invoker.
   */
  private static final String PRODUCT_CLASS = "com.elnovio.commons.product.GWProduct";
  /**
   * These are resource paths with '/' separators, matched against jar entry names and
   * directory-relative paths before they become class names.
   */
  private static final String[] PRODUCT_PREFIXES = {"com/elnovio/", "gw/", "soap/"};
  /**
   * Excludes this tool's own classes even though they also start with com/elnovio/.
   */
  private static final String OWN_PREFIX = "com/elnovio/apidiff/";
  /**
   * waitForDump compares the trimmed status text with SUCCESS exactly, so any other content,
   * FAILURE included, counts as a failed dump.
   */
  private static final String SUCCESS = "SUCCESS";
  private static final String FAILURE = "FAILURE";
  private static final long POLL_MILLIS = 500;

  /**
   * The product classes must be visible to the loader that loaded this class.
   */
  private final ReflectionInvoker _invoker = new ClassLoaderReflectionInvoker(InternalJavaDumpGenerator.class.getClassLoader());

  /**
   * The two-letter code of the product the runtime has enabled.
   */
  public String getProductCode() throws Exception {
    // The call matches a public static method with no parameters; a null result passes the cast
    // and is rejected by checkState with an IllegalStateException.
    String code = (String) _invoker.invokeStatic(PRODUCT_CLASS, "getEnabledProductCode");
    Preconditions.checkState(code != null, "The runtime has no product enabled");
    return code;
  }

  public APIDumpFile createBranchDump(String version, String platformVersion) throws Exception {
    // The whole dump is buffered in memory, and APIDumpFile then reads the same XML bytes a dump
    // file would hold.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeDump(version, platformVersion, out);
    return new APIDumpFile(ByteStreams.newInputStreamSupplier(out.toByteArray()));
  }

  public void createBranchDumpFile(String version, String platformVersion, File outputFile) throws Exception {
    // try-with-resources closes the file even when writeDump throws.
    try (OutputStream out = new FileOutputStream(outputFile)) {
      writeDump(version, platformVersion, out);
    }
  }

  /**
   * Writes the branch dump, then a successful status. On failure the status is failed and the
   * error goes on.
   */
  public void createBranchDumpFile(File outputFile, File statusFile) throws Exception {
    try {
      // A branch dump uses "Branch" for both the version and the platform version.
      createBranchDumpFile("Branch", "Branch", outputFile);
    } catch (Exception | Error e) {
      // The failed status is written before the error is rethrown, so a waiter sees FAILURE
      // instead of running until its timeout.
      createStatusFile(statusFile, false);
      throw e;
    }
    // Written only after the dump file is closed, so a waiter that reads SUCCESS finds the
    // complete dump.
    createStatusFile(statusFile, true);
  }

  public static void createStatusFile(File statusFile, boolean success) throws IOException {
    // Replaces any earlier content of the status file.
    Files.write(success ? SUCCESS : FAILURE, statusFile, Charsets.UTF_8);
  }

  /**
   * Waits until the status file has content. Returns on success; throws on a failed status, when
   * the timeout passes, and when the given process ended without writing a status.
   */
  public static void waitForDump(File statusFile, Process process, long timeoutMinutes) throws Exception {
    // Computed in long arithmetic: a timeout of 10 minutes puts the deadline 600,000 ms from now.
    long deadline = System.currentTimeMillis() + timeoutMinutes * 60 * 1000;
    while (true) {
      // The process is checked before the file, so a status written just before it ended counts.
      boolean ended = process != null && !process.isAlive();
      // length() is 0 both for a missing file and for an empty one, so both mean no status yet.
      if (statusFile.length() > 0) {
        // trim drops surrounding white space such as a trailing newline.
        String status = Files.toString(statusFile, Charsets.UTF_8).trim();
        if (status.equals(SUCCESS)) {
          return;
        }
        throw new IllegalStateException("API dump failed, status " + status + " in " + statusFile);
      }
      // A null process never counts as ended, so only the status file and the deadline can stop
      // the wait.
      if (ended) {
        throw new IllegalStateException("The dumping process ended with no status in " + statusFile);
      }
      // Checked after the status, so a status that appears just before the deadline still counts;
      // each pass sleeps POLL_MILLIS, so the timeout is noticed up to about half a second late.
      if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("No API dump status in " + statusFile + " after " + timeoutMinutes + " minutes");
      }
      Thread.sleep(POLL_MILLIS);
    }
  }

  private void writeDump(String version, String platformVersion, OutputStream out) throws Exception {
    // The product code and the type list are both obtained before any XML is written, so a failure
    // in either leaves the output empty.
    String product = getProductCode();
    List<Class<?>> types = findProductTypes();
    UpgradeDiffLogger.TEST.info("Dumping {} types of product {}", types.size(), product);
    // The writer encodes UTF-8 to match the declaration written next.
    XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
    xml.writeStartDocument("UTF-8", "1.0");
    // These newlines are only text between elements, so each element starts on its own line.
    xml.writeCharacters("\n");
    xml.writeStartElement("apidump");
    xml.writeAttribute("product", product);
    xml.writeAttribute("version", version);
    xml.writeAttribute("platformVersion", platformVersion);
    xml.writeAttribute("toolversion", ToolVersion.getToolVersion());
    xml.writeCharacters("\n");
    for (Class<?> type : types) {
      writeType(xml, type);
    }
    xml.writeEndElement();
    xml.writeCharacters("\n");
    xml.writeEndDocument();
    // A StAX writer's close does not close the underlying stream, so the caller still owns and
    // closes out.
    xml.close();
  }

  /**
   * The type, its generic variables, interfaces and properties, then its methods: the parser
   * attaches generic variables to the element opened last.
   */
  private void writeType(XMLStreamWriter xml, Class<?> type) throws Exception {
    xml.writeStartElement("type");
    xml.writeAttribute("name", type.getName());
    xml.writeAttribute("scriptable", "true");
    // getGenericSuperclass is null for interfaces and for java.lang.Object, and those types get no
    // supertype attribute.
    if (type.getGenericSuperclass() != null) {
      xml.writeAttribute("supertype", typeName(type.getGenericSuperclass()));
    }
    xml.writeAttribute("typeInfoClass", TYPE_INFO_CLASS);
    // Reads the runtime-retained @Deprecated annotation declared on the class itself.
    xml.writeAttribute("deprecated", String.valueOf(type.isAnnotationPresent(Deprecated.class)));
    xml.writeCharacters("\n");
    // Written straight after the type's start element and before the interfaces, so the parser
    // attaches them to the type.
    writeGenericVariables(xml, type.getTypeParameters());
    for (Type anInterface : type.getGenericInterfaces()) {
      xml.writeEmptyElement("interface");
      xml.writeAttribute("name", typeName(anInterface));
      xml.writeCharacters("\n");
    }
    // Declared properties only: inherited ones are found through the supertype.
    BeanInfo beanInfo = type.isInterface() ? Introspector.getBeanInfo(type) : Introspector.getBeanInfo(type, type.getSuperclass());
    for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
      // A read-only or read-write property is described by its getter; a write-only property is
      // described by its setter.
      Method accessor = property.getReadMethod() != null ? property.getReadMethod() : property.getWriteMethod();
      if (property instanceof IndexedPropertyDescriptor || accessor == null) {
        continue;
      }
      // For a getter the type is the generic return type; for a setter it is the type of its one
      // parameter.
      Type propertyType = accessor == property.getReadMethod() ? accessor.getGenericReturnType() : accessor.getGenericParameterTypes()[0];
      xml.writeEmptyElement("property");
      // A property named "name" is written as "Name".
      xml.writeAttribute("name", StringUtil.capitalize(property.getName()));
      xml.writeAttribute("type", typeName(propertyType));
      xml.writeAttribute("scriptable", "true");
      xml.writeAttribute("static", "false");
      xml.writeAttribute("deprecated", String.valueOf(accessor.isAnnotationPresent(Deprecated.class)));
      xml.writeCharacters("\n");
    }
    // Sorted by publicMethods, so the dump keeps the same order from run to run.
    for (Method method : publicMethods(type)) {
      xml.writeStartElement("method");
      xml.writeAttribute("name", method.getName());
      xml.writeAttribute("returnType", typeName(method.getGenericReturnType()));
      xml.writeAttribute("scriptable", "true");
      xml.writeAttribute("static", String.valueOf(Modifier.isStatic(method.getModifiers())));
      xml.writeAttribute("deprecated", String.valueOf(method.isAnnotationPresent(Deprecated.class)));
      xml.writeCharacters("\n");
      // Written before the parameters, while the method element is still open, so they attach to
      // the method rather than to the type.
      writeGenericVariables(xml, method.getTypeParameters());
      // Only the parameter types are written, in declaration order; parameter names are not part
      // of the dump.
      for (Type parameter : method.getGenericParameterTypes()) {
        xml.writeEmptyElement("parameter");
        xml.writeAttribute("type", typeName(parameter));
        xml.writeCharacters("\n");
      }
      xml.writeEndElement();
      xml.writeCharacters("\n");
    }
    xml.writeEndElement();
    xml.writeCharacters("\n");
  }

  private void writeGenericVariables(XMLStreamWriter xml, TypeVariable<?>[] variables) throws XMLStreamException {
    // A variable with no declared bound reports java.lang.Object as its bound, so each variable
    // gets at least one boundingType.
    for (TypeVariable<?> variable : variables) {
      xml.writeStartElement("genericVariable");
      xml.writeAttribute("name", variable.getName());
      for (Type bound : variable.getBounds()) {
        xml.writeEmptyElement("boundingType");
        xml.writeAttribute("name", typeName(bound));
      }
      xml.writeEndElement();
      xml.writeCharacters("\n");
    }
  }

  /**
   * Declared public methods in a stable order, less those the compiler made.
   */
  private static List<Method> publicMethods(Class<?> type) {
    List<Method> methods = Lists.newArrayList();
    // getDeclaredMethods excludes inherited methods and returns them in no fixed order, which is
    // why the list is sorted.
    for (Method method : type.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic() && !method.isBridge()) {
        methods.add(method);
      }
    }
    // Sorting uses the whole generic string, so modifiers and return type come before the name:
    // "public int a.B.z()" sorts ahead of "public java.lang.String a.B.a()".
    methods.sort(Comparator.comparing(Method::toGenericString));
    return methods;
  }

  /**
   * The type in the grammar of TypeRecordFactory: generic names go through BoundingType, which
   * drops wildcards and turns intersections into java.lang.Object.
   */
  private static String typeName(Type type) {
    if (type instanceof Class) {
      Class<?> clazz = (Class<?>) type;
      // Arrays recurse through their component type: int[][] gives typeName(int[]) + "[]", which
      // is "int[][]"; nested classes keep the binary name, such as a.Outer$Inner.
      return clazz.isArray() ? typeName(clazz.getComponentType()) + "[]" : clazz.getName();
    }
    if (type instanceof GenericArrayType) {
      return typeName(((GenericArrayType) type).getGenericComponentType()) + "[]";
    }
    if (type instanceof WildcardType) {
      WildcardType wildcard = (WildcardType) type;
      // The lower bound wins when there is one: "? super Integer" gives Integer, "? extends
      // Number" gives Number, and a bare "?" gives its upper bound Object.
      return typeName(wildcard.getLowerBounds().length > 0 ? wildcard.getLowerBounds()[0] : wildcard.getUpperBounds()[0]);
    }
    if (type instanceof ParameterizedType) {
      // An unbounded "?" stands for java.lang.Object.
      String name = type.getTypeName().replaceAll("\\?(?!\\s+(extends|super)\\s)", "java.lang.Object");
      try {
        // Only the first parsed name is used.
        return new BoundingType().parse(name).get(0);
      } catch (RuntimeException e) {
        // Names BoundingType cannot read, such as a type nested in a parameterized one, keep their
        // raw type.
        return typeName(((ParameterizedType) type).getRawType());
      }
    }
    // What is left, such as a type variable, is written by its own name, for example "T".
    return type.getTypeName();
  }

  /**
   * The public product classes on the class path, including the entries that jar manifests add.
   */
  private List<Class<?>> findProductTypes() throws IOException {
    // The TreeSet removes names found on several entries and keeps them sorted, so types are
    // loaded and dumped in name order.
    Set<String> classNames = new TreeSet<>();
    // Holds each visited directory or jar, so none is scanned twice and cycles of manifest
    // Class-Path references end.
    Set<File> seen = Sets.newHashSet();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // An empty entry, as between two adjacent separators, is skipped.
      if (!entry.isEmpty()) {
        // Resolved against the working directory, so seen holds absolute paths.
        collectClassNames(new File(entry).getAbsoluteFile(), seen, classNames);
      }
    }
    List<Class<?>> types = Lists.newArrayList();
    for (String className : classNames) {
      try {
        // Loads the class without initializing it, so no static initializer runs.
        Class<?> type = _invoker.loadClass(className);
        // Only public top-level and member classes are dumped; non-public nested classes found on
        // disk are dropped here.
        if (Modifier.isPublic(type.getModifiers()) && !type.isSynthetic() && !type.isAnonymousClass() && !type.isLocalClass()) {
          types.add(type);
        }
      } catch (ClassNotFoundException | LinkageError e) {
        UpgradeDiffLogger.TEST.debug("Skipping {}: {}", className, e);
      }
    }
    return types;
  }

  private static void collectClassNames(File entry, Set<File> seen, Set<String> classNames) throws IOException {
    // A repeat visit or an entry that does not exist adds nothing.
    if (!seen.add(entry) || !entry.exists()) {
      return;
    }
    if (entry.isDirectory()) {
      // Paths start at the directory root, so class names come out as "com/elnovio/x/A.class", the
      // same form as jar entry names.
      collectFromDirectory(entry, "", classNames);
      return;
    }
    // Any entry that is not a directory is opened as a jar.
    try (JarFile jar = new JarFile(entry)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        addClassName(entries.nextElement().getName(), classNames);
      }
      Manifest manifest = jar.getManifest();
      String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
      if (classPath != null) {
        // Class-Path holds space-separated relative URLs: for /lib/a.jar, the value "b.jar ext/"
        // resolves to /lib/b.jar and /lib/ext/.
        for (String reference : classPath.trim().split("\\s+")) {
          try {
            URL url = new URL(entry.toURI().toURL(), reference);
            collectClassNames(new File(url.toURI()), seen, classNames);
          } catch (Exception e) {
            UpgradeDiffLogger.TEST.debug("Skipping class path entry {} of {}", reference, entry);
          }
        }
      }
    }
  }

  private static void collectFromDirectory(File dir, String path, Set<String> classNames) {
    File[] files = dir.listFiles();
    // listFiles returns null when the directory cannot be read.
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    for (File file : files) {
      if (file.isDirectory()) {
        // The path keeps '/' separators so that it matches the jar entry form.
        collectFromDirectory(file, path + file.getName() + "/", classNames);
      } else {
        addClassName(path + file.getName(), classNames);
      }
    }
  }

  private static void addClassName(String path, Set<String> classNames) {
    // No Java class name contains '-', so entries such as package-info.class are skipped.
    if (!path.endsWith(".class") || path.startsWith(OWN_PREFIX) || path.contains("-")) {
      return;
    }
    for (String prefix : PRODUCT_PREFIXES) {
      if (path.startsWith(prefix)) {
        // "com/elnovio/a/B$C.class" gives "com.elnovio.a.B$C"; nested classes are kept here and
        // filtered by the public check later.
        classNames.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        return;
      }
    }
  }

  /**
   * Reaches classes through one class loader, without initializing them on load.
   */
  private static class ClassLoaderReflectionInvoker implements ReflectionInvoker {
    private final ClassLoader _loader;

    ClassLoaderReflectionInvoker(ClassLoader loader) {
      _loader = loader;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
      // false means the class is loaded but not initialized.
      return Class.forName(className, false, _loader);
    }

    /**
     * Calls the public static method of that name whose parameters take the arguments.
     */
    @Override
    public Object invokeStatic(String type, String method, Object... args) throws Exception {
      // getMethods also returns inherited public methods, and the first candidate that accepts the
      // arguments is the one called.
      for (Method candidate : loadClass(type).getMethods()) {
        if (candidate.getName().equals(method) && Modifier.isStatic(candidate.getModifiers()) && accepts(candidate, args)) {
          // The receiver is null because the method is static; an exception thrown by the method
          // arrives wrapped in an InvocationTargetException.
          return candidate.invoke(null, args);
        }
      }
      throw new NoSuchMethodException(type + "." + method + " for " + Arrays.toString(args));
    }

    private static boolean accepts(Method method, Object[] args) {
      Class<?>[] parameters = method.getParameterTypes();
      // The argument count must match the parameter count exactly.
      if (parameters.length != args.length) {
        return false;
      }
      for (int i = 0; i < args.length; i++) {
        // A null argument fits any parameter type; isInstance is always false for a primitive
        // class, so a boxed argument never matches an int parameter.
        if (args[i] != null && !parameters[i].isInstance(args[i])) {
          return false;
        }
      }
      return true;
    }
  }
}
