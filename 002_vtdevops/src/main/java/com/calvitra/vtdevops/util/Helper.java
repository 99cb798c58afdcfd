package com.calvitra.vtdevops.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);

    private static Helper instance = null;

    private Helper() {
    }

    /**
     * Get singleton of Helper
     *
     * @return singleton of Helper
     */

    public static synchronized Helper getInstance() {
        // The method is synchronized, so concurrent first calls create only one instance.
        if (instance == null)
            instance = new Helper();
        return instance;
    }

    public static ObjectMapper getObjectMapper() {
        // register any Jackson modules found on the classpath
        objectMapper.findAndRegisterModules();
        return objectMapper;
    }

    public static void setObjectMapper(final ObjectMapper objectMapper) {
        Helper.objectMapper = objectMapper;
    }

    /**
     * Object for using Jackson JSON API
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Read a filename as JSON to a Map object.
     *
     * @param filename JSON file to read
     * @return {@code Map<String, Object>} object with data
     */
    public static Map<String, Object> readMap(final String filename) {
        try {
            return getObjectMapper().readValue(new String(Files.readAllBytes(Paths.get(filename))), HashMap.class);
        } catch (IOException exception) {
            // The IOException is not chained, so only the filename reaches the build output.
            throw new GradleException(String.format("Problem reading JSON configuration from file '%s'", filename));
        }
    }

    /**
     * Write a Map to filename as JSON
     *
     * @param filename JSON file output
     * @param map      {@code Map<String, Object>} object with data
     */
    public static void writeMap(final String filename, final Map<String, Object> map) {
        try {
            getObjectMapper().writeValue(new File(filename), map);
        } catch (IOException exception) {
            throw new GradleException(String.format("Problem writing JSON configuration to file '%s'", filename));
        }
    }

    public static void writeString(final String filename, final String content) {
        try (final FileOutputStream fos = new FileOutputStream(filename);
             final BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // getBytes uses the platform default charset.
            bos.write(content.getBytes());
        } catch (IOException exception) {
            throw new GradleException(String.format("Problem writing to file '%s'", filename));
        }

    }

    /**
     * Copy a directory and its contents to another directory
     *
     * @param srcFolder    source directory
     * @param targetFolder target directory
     * @throws IOException if copy problem
     */
    public static void copyFolder(final String srcFolder, final String targetFolder) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(srcFolder))) {
            paths.forEach(source -> {
                // Files.walk yields the start path first and parents before children, so the
                // target root and each directory are created before the files inside them; the
                // suffix after srcFolder is re-rooted under targetFolder.
                final Path destination = Paths.get(targetFolder, source.toString().substring(srcFolder.length()));
                try {
                    // Without REPLACE_EXISTING this fails when the destination exists; the error
                    // is printed and the walk continues with the next path.
                    Files.copy(source, destination);
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Remove a directory and its contents
     *
     * @param folder directory to be removed
     * @throws IOException if remove problem
     */
    public static void removeFolder(final String folder) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
            paths
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException exception) {
                            // A failed delete is only printed, so the method can return with part
                            // of the tree still present.
                            exception.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Get the project folder's name
     *
     * @param project the Gradle {@code Project} object
     * @return path to the project's folder
     */
    public static String getProjectFolder(final Project project) {
        return new File(project.getProjectDir().getAbsolutePath()).getAbsoluteFile().getPath();
    }

    /**
     * Get the filename for the state JSON file
     *
     * @param projectFolder the folder for the Terraform project
     * @return filename to the state JSON file
     */
    public static String getStateFilename(final String projectFolder) {
        // The separator is always '/', regardless of platform.
        return projectFolder + '/' + ".vtdevops" + "/state.json";
    }

    /**
     * Get the state folder name
     *
     * @param projectFolder the folder for the Terraform project
     * @return filename to the state folder
     */
    public static String getStateFolderName(final String projectFolder) {
        return projectFolder + '/' + ".vtdevops";
    }

    /**
     * Execute a system command
     *
     * @param cmd    command and its arguments
     * @param env    environment variables to set for the process
     * @param folder the working directory
     * @param output where to put the output
     * @return true if ok
     * @throws IOException          if problem running command
     * @throws InterruptedException if problem running command
     */
    public static boolean executeCommand(final String[] cmd, final Map<String, String> env, final String folder, final StringBuilder output) throws IOException, InterruptedException {

        final ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        if (folder != null)
            processBuilder.directory(new File(folder));
        // Merging stderr into stdout lets a single reader drain everything, so the process cannot
        // stall on a full, unread error pipe.
        processBuilder.redirectErrorStream(true);
        if (env != null)
            processBuilder.environment().putAll(env);

        final Process process = processBuilder.start();

        // The builder is cleared first so a caller can reuse one instance across commands and see
        // only the latest output.
        output.setLength(0);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String s;
        // read the output from the command
        while ((s = stdInput.readLine()) != null) {
            System.out.println(s);
            output.append(s).append(System.lineSeparator());
        }

        // Waiting only after stdout hits end-of-stream avoids a deadlock where the child blocks
        // writing to a full pipe.
        process.waitFor();
        return process.exitValue() == 0;
    }

    /**
     * Display information from the outputs
     *
     * @param project the Gradle {@code Project} object
     */
    public static void outputInfo(final Project project) {
        final Map<String, Object> outputs = readMap(getStateFolderName(getProjectFolder(project)) + "/outputs.properties");
        String instance = null;
        String dnsName = null;
        for (final Map.Entry<String, Object> entry : outputs.entrySet()) {
            final String key = entry.getKey();

            // Every entry must be a map holding a String under "value"; any other shape throws
            // ClassCastException.
            @SuppressWarnings("unchecked") final Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
            final String value = (String) valueMap.get("value");
            LOGGER.info("{}  =  {}", key, value);
            if ("default_instance".equals(key))
                instance = value;
            else if ("dns_name".equals(key))
                dnsName = value;
        }
        if (instance != null && dnsName != null) {
            // The doubled %% keeps literal %h and %p in the text for the ssh config, while each %s
            // is filled with the instance or DNS name.
            final String output = String.format("\n" +
                            "Shell to default instance using SSM:\n" +
                            "aws ssm start-session --target %s\n" +
                            "Shell to default instance using SSH over SSM (port forwarding remote 443 to port 8443 or whatever you fancy to your localhost or insert your own IP address:\n" +
                            "ssh -i temp.pem ec2-user@%s\n" +
                            "or\n" +
                            "ssh -i temp.pem ubuntu@%s\n" +
                            "Note: To use SSH over SSM put the following in your ${HOME}/.ssh/config file or /etc/ssh/ssh_config:\n" +
                            "# SSH over Session Manager\n" +
                            "host i-* mi-*\n" +
                            "    ProxyCommand sh -c \"aws ssm start-session --target %%h --document-name AWS-StartSSHSession --parameters 'portNumber=%%p'\"\n" +
                            "Or go to\n\n" +
                            "https://%s\n\n" +
                            "in your browser", instance, instance, instance, dnsName
                    );
            LOGGER.info(output);
            System.out.println(output);
        }
    }


    /**
     * Get other (optional) arguments for Terraform
     */
    public void getOtherArguments(final DevOpsPluginExtension extension, final ArrayList<String> args) {
        final StringBuilder stringBuilder = new StringBuilder();
        if (Files.isRegularFile(Paths.get(extension.getInfrastructuresFolderName() + "/vtdevops-vars.properties"))) {
            try {
                final List<String> lines = Files.readAllLines(Paths.get(extension.getInfrastructuresFolderName() + "/vtdevops-vars.properties"));
                // Each line is passed verbatim as one -var argument, so lines must already be in
                // name=value form.
                lines.forEach(line -> args.add(String.format("-var=%s", line)));
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new GradleException("Problem getting other variables from properties: " + exception);
            }
        }

        if (Files.isRegularFile(Paths.get(extension.getInfrastructuresFolderName() + "/vtdevops-vars.json"))) {
            try {
                final Map<String, Object> vars = readMap(extension.getInfrastructuresFolderName() + "/vtdevops-vars.json");
                System.out.println("Adding variables in file " + extension.getInfrastructuresFolderName() + "/vtdevops-vars.json: " + vars);
                for (final Map.Entry<String, Object> e : vars.entrySet()) {
                    // A null value in the JSON makes equals throw; the catch below turns that into
                    // a GradleException.
                    if (e.getKey().equals("getGitBranch") && e.getValue().equals(Boolean.TRUE)) {
                        if (!executeCommand(new String[]{"git", "rev-parse", "--abbrev-ref", "HEAD"}, null, extension.getInfrastructuresFolderName(), stringBuilder))
                            throw new GradleException("Cannot execute git! : " + stringBuilder);
                        String gitBranch = stringBuilder.toString().trim();
                        // git prints "HEAD" here for a detached HEAD, so the branch is taken from
                        // GIT_BRANCH instead, or left empty if that is unset.
                        if (gitBranch.indexOf("HEAD") != -1) {
                            gitBranch = System.getenv("GIT_BRANCH");
                            if (gitBranch == null)
                                gitBranch = "";
                            else
                                gitBranch = gitBranch.replaceAll("origin/", "");
                        }
                        args.add("-var=gitBranch=" + gitBranch);
                        // Slashes and dots become underscores, then all underscores become
                        // hyphens, e.g. "release/1.2_rc" gives "release-1-2-rc".
                        args.add("-var=gitBranchConverted=" + gitBranch.replaceAll("[/\\.]", "_").replaceAll("_", "-"));
                    } else {
                        args.add("-var=" + e.getKey() + "=" + e.getValue());
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new GradleException("Problem getting other variables from JSON: " + exception);
            }
        }
    }
}
