package com.elnovio.apidiff.apidump.preemerald;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.io.CharStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * As part of running the ApiDump, ie extracting API information from pre-Emerald builds, we must run this class
 * inside a JVM with access to the customer build classes.
 * <p/>
 * The code inside {@link PreEmeraldCustomerBuildDumpGenerator} builds a classpath such that the
 * JVM running this class can perform reflection on the customer build.
 */
public class PreEmeraldDumpGeneratorMain {

    /**
     * Entry point of the JVM forked by {@link PreEmeraldCustomerBuildDumpGenerator#createDump}.
     *
     * @param argv the product code, the output file and the status file
     * @see PreEmeraldCustomerBuildDumpGenerator#createDump
     */
    @SuppressWarnings("all")
    public static void main(String... argv) throws Exception {
        // The order is product code, output file, status file, the same order createDump passes
        // them.
        String productCode = argv[0];
        File outputFile = new File(argv[1]);
        File statusFile = new File(argv[2]);

        // Any Throwable, including errors, is caught so that a failed status file is still written
        // and the waiting parent can stop.
        try {
            new PreEmeraldDumpGeneratorMain().createBranchDumpFile(productCode, outputFile, statusFile);
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                InternalJavaDumpGenerator.createStatusFile(statusFile, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } finally {
            System.out.println("apidump: forcing server to exit");
            // Exit is forced even on success, so threads left by the started runtime cannot keep
            // the JVM alive. The exit code is 0 in every case.
            System.exit(0);
        }

    }

    /**
     * Start the old runtime and create a dump of the application's API using reflection
     */
    private void createBranchDumpFile(String productCode, File outputFile, File flagFile) throws Exception {
        // Start the old GW runtime
        startServer(productCode);

        // Now create the API dump
        new InternalJavaDumpGenerator().createBranchDumpFile(outputFile, flagFile);
    }

    /**
     * Start the old runtime using the reflection API
     *
     * @return false on an Athena installation, true on a Carbon or Bedrock one
     */
    private boolean startServer(String productCode) throws Exception {
        String orgPackage = "org" + ".";
        Properties props = new Properties();
        // Logging goes to the console at WARN level, in the form "<ISO8601 date> <level>
        // <message>".
        props.setProperty("log4j.rootCategory", "WARN, Console");
        props.setProperty("log4j.appender.Console", orgPackage + "apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.Console.layout", orgPackage + "apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.Console.layout.ConversionPattern", "%d{ISO8601} %p %m%n");
        invoke("com.elnovio.logging.LoggerFactory", "configure", props);
        Object factory = invoke(orgPackage + "apache.axis.configuration.EngineConfigurationFactoryFinder", "newFactory");
        Object axisConfig = invoke(factory, "getServerEngineConfig");
        Class<?> configClass = loadClass(orgPackage + "apache.axis.EngineConfiguration");
        Class<?> axisServerClass = loadClass(orgPackage + "apache.axis.server.AxisServer");
        // The AxisServer is built from the server engine configuration with config saving turned
        // off. It is then registered with ServiceAdmin under the name "apidump.py".
        Object server = axisServerClass.getConstructor(configClass).newInstance(axisConfig);
        server.getClass().getMethod("setShouldSaveConfig", Boolean.TYPE).invoke(server, false);
        Class<?> serviceAdmin = loadClass(orgPackage + "apache.axis.management.ServiceAdmin");
        serviceAdmin.getMethod("setEngine", axisServerClass, String.class).invoke(null, server, "apidump.py");

        // Detect the installation type: Carbon or Bedrock by their ConfigFileAccess classes, otherwise Athena
        boolean doingCarbon = symbolExists("com.elnovio.modules.ConfigFileAccess");
        // If both classes exist, Bedrock handling wins below because doingBedrock is tested first.
        boolean doingBedrock = symbolExists("com.elnovio.commons.config.modules.ModuleBasedConfigFileAccess");

        if (!doingCarbon && !doingBedrock) {
            // Athena: use an in-memory H2 database when supported
            System.out.println("Athena startup...");
            String runLevel;
            // The H2 override is written only when an h2 database type exists. Otherwise the
            // installation keeps its own database config and starts at ELNOVIO_STARTUP.
            if (h2Supported()) {
                createH2ConfigOverride(new File("config"));
                runLevel = "NODAEMONS";
            } else {
                runLevel = "ELNOVIO_STARTUP";
            }
            Object gwproperties = invoke("com.elnovio.util.GWProperties", "instance");
            // "config" is resolved against the working directory, which the parent sets to the
            // installation.
            invoke(gwproperties, "setProperty", "com.elnovio.cc.configdir", "config");
            enableGWProductIfNeeded(productCode);
            setAthenaRunLevel(runLevel);
            // Athena stops here and skips the ConfigFileAccess setup below. The caller ignores the
            // returned value.
            return false;
        } else {
            System.out.println("Non-Athena startup creating override...");
            // For example, product code "cc" writes modules/cc/config/config-override.xml.
            createH2ConfigOverride(new File("modules/" + productCode + "/config"));
        }

        // figure out which ConfigFileAccess to use based on the installation type
        Class<?> configFileAccessClass;
        if (doingBedrock) {
            configFileAccessClass = loadClass("com.elnovio.commons.config.ConfigFileAccess");
        } else {
            configFileAccessClass = loadClass("com.elnovio.modules.ConfigFileAccess");
        }
        //noinspection UnusedDeclaration
        Class<?> runLevelClass = loadClass("gw.api.system.server.Runlevel");

        if (doingBedrock) {
            // The parent's java command sets no resourceModules property, so the default applies
            // when launched from createDump.
            String resourceModules = System.getProperty("resourceModules");
            if (resourceModules == null) {
                // try the default if the system property is not yet set
                resourceModules = "studio/project.xml";
            }
            System.out.print("Bedrock startup using resource modules: ");
            System.out.println(resourceModules);

            // Any ClassNotFoundException in this block, not only the one for FileSystem, leads to
            // the standard initialization.
            try {
                loadClass("com.elnovio.util.FileSystem");
                Object gwproperties = invoke("com.elnovio.util.GWProperties", "instance");
                Object mappingFileProp = get(configFileAccessClass, "MAPPING_FILE_PROPERTY");
                invoke(gwproperties, "setProperty", mappingFileProp, resourceModules);
                invoke("com.elnovio.commons.config.modules.ModuleBasedConfigFileAccess", "init", new File(resourceModules));
            } catch (ClassNotFoundException ex) {
                // without FileSystem, fall back to the standard initialization
                File modules = new File(resourceModules);
                invoke("com.elnovio.commons.config.modules.ModuleBasedConfigFileAccess", "standardInit", modules);
                // INSTANCE is a holder; its get() returns the ConfigFileAccess whose Jetty web
                // root becomes the webapp temp dir.
                Object holder = get(configFileAccessClass, "INSTANCE");
                Object configFileAccess = invoke(holder, "get");
                Object jettyRoot = invoke(configFileAccess, "getJettyWebRoot");
                invoke("com.elnovio.util.ServletProperties", "setWebappContextTempDir", jettyRoot);
            }
        } else {
            File resourceModules = new File(".", "modules/modules.xml");
            System.out.print("Carbon startup using resource modules: ");
            System.out.println(resourceModules);
            configFileAccessClass.getMethod("init", File.class).invoke(null, resourceModules);
        }

        System.out.println("Setting runlevel to NODEAMONS");
        // Carbon and Bedrock take Runlevel from gw.api.system.server. Athena takes it from
        // com.elnovio.pl.system.server.
        Object noDaemons = get("gw.api.system.server.Runlevel", "NODAEMONS");
        Object initTab = invoke("com.elnovio.pl.system.server.InitTab", "getInstance");
        invoke(initTab, "setRunLevel", noDaemons);

        return true;
    }

    /**
     * DbConfigType is checked first. DatabaseDbtypeType is tried only when the first lookup fails
     * with something other than valueOf's own IllegalArgumentException, which the reflective call
     * wraps in an InvocationTargetException.
     */
    private boolean h2Supported() throws Exception {
        try {
            invoke("com.elnovio.pl.system.server.config.DbConfigType", "valueOf", "h2");
            return true;
        } catch (InvocationTargetException ex) {
            return false;
        } catch (Exception ex) {
            // fall back to the other database type enum
            try {
                invoke("com.elnovio.pl.system.server.config.types.DatabaseDbtypeType", "valueOf", "h2");
                return true;
            } catch (InvocationTargetException ex2) {
                return false;
            }
        }
    }

    /**
     * This defines an in-memory H2 database with auto-upgrade and the checker off.
     */
    private void createH2ConfigOverride(File configDir) throws IOException {
        String xml = "" +
                "<config>\n" +
                "  <database name='Database' driver='dbcp' dbtype='h2' printcommands='false' autoupgrade='true' checker='false'>\n" +
                "    <param name='jdbcURL' value='jdbc:h2:mem:db'/>\n" +
                "    <param name='jdbcURLtest' value='jdbc:h2:mem:gwtooltest'/>\n" +
                "    <param name='stmtPool.enabled' value='false'/>\n" +
                "    <param name='maxWait' value='30000'/>\n" +
                "  </database>\n" +
                "</config>";

        File override = new File(configDir, "config-override.xml");
        // deleteOnExit also runs on System.exit, so the override never outlives the forked JVM. A
        // config-override.xml that already exists is overwritten and then deleted.
        override.deleteOnExit();

        CharStreams.write(xml, Files.newWriterSupplier(override, Charsets.UTF_8));
    }

    private void setAthenaRunLevel(String runLevel) throws Exception {
        Object runLevelEnum = get("com.elnovio.pl.system.server.Runlevel", runLevel);
        Object initTab = invoke("com.elnovio.pl.system.server.InitTab", "getInstance");
        invoke(initTab, "setRunLevel", runLevelEnum);
    }

    @SuppressWarnings("all")
    private void enableGWProductIfNeeded(String productCode) throws Exception {
        Object gwproduct = invoke("com.elnovio.commons.product.GWProduct", "getProduct", productCode);
        invoke(gwproduct, "enableProduct");
    }

    private Object get(String clazz, String field) throws Exception {
        return get(loadClass(clazz), null, field);
    }

    private Object get(Class<?> clazz, String field) throws Exception {
        return get(clazz, null, field);
    }

    /**
     * getField sees public fields only, including inherited ones. A null instance reads a static
     * field.
     */
    private Object get(Class<?> clazz, Object instance, String field) throws Exception {
        Field f = clazz.getField(field);
        return f.get(instance);
    }

    private Object invoke(String clazz, String method, Object... args) throws Exception {
        return invoke(loadClass(clazz), null, method, args);
    }

    private Object invoke(Object instance, String method, Object... args) throws Exception {
        // The method is looked up on the runtime class of instance, not on a declared type.
        return invoke(instance.getClass(), instance, method, args);
    }

    /**
     * Parameter types come from the arguments' runtime classes, so the target must declare exactly
     * those classes. A primitive parameter never matches, which is why setShouldSaveConfig is
     * looked up directly. A null argument throws NullPointerException.
     */
    private Object invoke(Class<?> clazz, Object instance, String method, Object... args) throws Exception {
        Class<?>[] argTypes = new Class[args.length];
        for (int i = 0; i < argTypes.length; i++) {
            argTypes[i] = args[i].getClass();
        }
        Method m = clazz.getMethod(method, argTypes);
        m.setAccessible(true);
        return m.invoke(instance, args);
    }

    private boolean symbolExists(String name) {
        try {
            loadClass(name);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        // The customer jars are on this class's own classpath, as built by
        // PreEmeraldCustomerBuildDumpGenerator, so its loader can resolve them.
        return getClass().getClassLoader().loadClass(name);
    }

}
