/*
 * Runs the plugin's `vt*` tasks, each as its own offline `gradle` process in a fresh temporary
 * project, then checks the console output and the files left under `.vtdevops` and
 * `infrastructure`. `writeProject` puts the test run's compiled classes and Jackson jars on the
 * build script classpath, so the plugin applies without being published. `vtSetup` writes
 * `state.json`, which the later tasks in a test depend on, so most tests begin with it.
 * `writeScripts` adds shell scripts that echo a marker, so the output shows which scripts ran and
 * in what order.
 */
package com.calvitra.vtdevops.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtdevops.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin's tasks in Debian's Gradle on a temporary project, with the terraform stand-in
 * of stubs/ first on the PATH (see the surefire configuration).
 */
class DevOpsPluginTest {

  /**
   * JUnit gives each test a new empty directory.
   */
  @TempDir
  Path project;

  /**
   * `infrastructure/dev`, the directory that most tests set up with `-Pinfrastructure=dev`.
   */
  Path infrastructure;

  @BeforeEach
  void writeProject() throws IOException {
    // Keeps classpath entries containing "classes" or "jackson" and quotes each for Groovy, so
    // entries a and b become `'a', 'b'`.
    String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.contains("classes") || entry.contains("jackson"))
        .map(entry -> "'" + entry + "'")
        .collect(Collectors.joining(", "));
    write(project.resolve("build.gradle"), "buildscript { dependencies { classpath files(" + classpath + ") } }\n"
        + "apply plugin: 'com.calvitra.vtdevops'\n");
    infrastructure = project.resolve("infrastructure/dev");
  }

  @Test
  void setupWritesStateAndCreatesOrCopiesTheInfrastructure() throws Exception {
    // With no state and no base, setup creates an empty infrastructure; the region is not passed,
    // so its default is stored.
    assertTrue(gradle("vtSetup", "-Pinfrastructure=base", "-PbranchName=main").contains("Creating infrastructure 'base'"));
    Map<String, Object> state = Helper.readMap(project.resolve(".vtdevops/state.json").toString());
    assertEquals("base", state.get("infrastructure"));
    assertEquals("main", state.get("branchName"));
    assertEquals("us-west-2", state.get("region"));
    assertTrue(Files.isDirectory(project.resolve("infrastructure/base")));
    // Gives the base infrastructure a file, so a later copy from it can be checked.
    write(project.resolve("infrastructure/base/main.tf"), "# base\n");

    // a second run finds the state and does nothing
    assertFalse(gradle("vtSetup", "-Pinfrastructure=other").contains("Creating"));

    // Removing the state lets setup run again, this time copying `base` into `dev`.
    Files.delete(project.resolve(".vtdevops/state.json"));
    assertTrue(gradle("vtSetup", "-Pinfrastructure=dev", "-Pbase=base").contains("from base 'base'"));
    assertTrue(Files.isRegularFile(infrastructure.resolve("main.tf")));

    // the base plugin of newer Gradle adds an extension named base, which names no base infrastructure
    Files.delete(project.resolve(".vtdevops/state.json"));
    // Adds a `base` extension whose `toString` looks like a base name; setup must still create
    // `empty` with no files copied.
    write(project.resolve("build.gradle"), read(project.resolve("build.gradle"))
        + "class Base { String toString() { \"extension 'base'\" } }\nextensions.create('base', Base)\n");
    assertTrue(gradle("vtSetup", "-Pinfrastructure=empty").contains("Creating infrastructure 'empty' in"));
    assertEquals(0, project.resolve("infrastructure/empty").toFile().list().length);
  }

  @Test
  void setupRefusesAMissingInfrastructureOrItsOwnBase() throws Exception {
    // Without an infrastructure name or existing state, setup fails.
    assertTrue(gradleFails("vtSetup").contains("No existing infrastructure configuration found"));
    // A base equal to the infrastructure is refused, and so is a base directory that does not
    // exist.
    assertTrue(gradleFails("vtSetup", "-Pinfrastructure=dev", "-Pbase=dev").contains("should not be the same"));
    assertTrue(gradleFails("vtSetup", "-Pinfrastructure=dev", "-Pbase=none").contains("does not exist"));
    // None of the refused runs leaves state behind.
    assertFalse(Files.exists(project.resolve(".vtdevops/state.json")));
  }

  @Test
  void planWritesThePlanWithTheVariables() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev", "-PbranchName=main");
    // Extra variables read from the infrastructure's properties file.
    write(infrastructure.resolve("vtdevops-vars.properties"), "size=small\n");
    gradle("vtPlan");
    List<String> plan = Files.readAllLines(project.resolve(".vtdevops/plan.txt"));
    // `key_generated` is built from branch, infrastructure and a fixed suffix, so main and dev
    // give "main dev terraform controlled".
    assertTrue(plan.containsAll(List.of("region=us-west-2", "key_generated=main dev terraform controlled",
        "branchName=main", "size=small")), plan.toString());
    // Planning leaves terraform's working directory in the infrastructure directory.
    assertTrue(Files.isDirectory(infrastructure.resolve(".terraform")));
  }

  @Test
  void applySavesTheOutputsRunsApplyShAndPrintsTheConnectionHelp() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev");
    // Outputs that the connection help uses: the instance id for the SSM command and the DNS name
    // for the URL.
    write(infrastructure.resolve("vtdevops-vars.json"), "{\"default_instance\": \"i-123\", \"dns_name\": \"dev.local\"}");
    write(infrastructure.resolve("apply.sh"), "echo apply-script-ran\n");
    String output = gradle("vtApply");
    assertTrue(output.contains("aws ssm start-session --target i-123"));
    assertTrue(output.contains("https://dev.local"));
    Map<String, Object> outputs = Helper.readMap(project.resolve(".vtdevops/outputs.properties").toString());
    // Each saved output is read back as a map holding its value.
    assertEquals(Map.of("value", "i-123"), outputs.get("default_instance"));
    // `apply.sh` output is saved to `apply.out`.
    assertTrue(read(project.resolve(".vtdevops/apply.out")).contains("apply-script-ran"));

    // `vtShow` prints the saved outputs as name=value.
    assertTrue(gradle("vtShow").contains("default_instance=i-123"));
  }

  @Test
  void onInstallsAndStartsWithThePackageAndBranch() throws Exception {
    // Package and branch are stored in the state and later passed to `install.sh`.
    gradle("vtSetup", "-Pinfrastructure=dev", "-PpackageName=app", "-PbranchName=main");
    writeScripts();
    String output = gradle("vtOn");
    // `execute.sh` echoes its arguments, so this line shows `install.sh` received `app` and
    // `main`.
    assertTrue(output.contains("execute: install.sh app main prefix=bash"));
    assertTrue(output.contains("Switching on"));
    // Each script's output is also kept in a `.out` file named after it.
    assertTrue(read(project.resolve(".vtdevops/install.out")).contains("install-script-ran"));
    assertTrue(read(project.resolve(".vtdevops/start.out")).contains("start-script-ran"));

    output = gradle("vtRestart");
    // Restart runs stop before start.
    assertTrue(output.indexOf("stop-script-ran") < output.indexOf("start-script-ran"), output);
    assertTrue(output.contains("Restarting"));
  }

  @Test
  void stopUninstallDestroyAndOffTearDownOnceEach() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev");
    writeScripts();
    // Echoes only while `terraform.tfstate` still exists, so the marker proves `destroy.sh` ran
    // before terraform removed the state.
    write(infrastructure.resolve("destroy.sh"), "test -f terraform.tfstate && echo destroy-script-ran-before-terraform\n");
    // Started first, so `vtOff` has a running deployment to stop.
    gradle("vtStart");
    String output = gradle("vtOff");
    assertTrue(output.contains("stop-script-ran"));
    assertTrue(output.contains("uninstall-script-ran"));
    assertTrue(output.contains("destroy-script-ran-before-terraform"));
    assertTrue(output.contains("Deployment destroyed"));
    assertTrue(output.contains("Switching off"));
    // Tear-down removes both the saved outputs and terraform's state.
    assertFalse(Files.exists(project.resolve(".vtdevops/outputs.properties")));
    assertFalse(Files.exists(infrastructure.resolve("terraform.tfstate")));

    // Run with `--info`; the second tear-down reports each step as already done.
    output = gradle("--info", "vtDestroy");
    assertTrue(output.contains("Already stopped"));
    assertTrue(output.contains("Already uninstalled"));
    assertTrue(output.contains("Deployment already destroyed"));
  }

  @Test
  void executeRunsACommandOrAScriptButNotBothOrNeither() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev");
    writeScripts();
    // The command goes through `execute.sh`, which echoes it and runs it with `bash -c`.
    assertTrue(gradle("vtExecute", "-Premote-command=echo hello").contains("execute: echo hello"));
    // The last run's output is also saved to `last-execution.out`.
    assertTrue(read(project.resolve(".vtdevops/last-execution.out")).contains("execute: echo hello"));
    assertTrue(gradle("vtExecute", "-Premote-script=start.sh").contains("start-script-ran"));
    assertTrue(read(project.resolve(".vtdevops/last-execution.out")).contains("start-script-ran"));
    // Neither option given: the task fails and prints its usage.
    String usage = gradleFails("vtExecute");
    assertTrue(usage.contains("No script path or command supplied."));
    assertTrue(usage.contains("Usage ./gradlew vtExecute (-Premote-script=<PATH> | -Premote-command=<CMD>)"), usage);
    // Giving both options is refused as well.
    assertTrue(gradleFails("vtExecute", "-Premote-command=ls", "-Premote-script=start.sh").contains("not both"));
  }

  @Test
  void downloadAndUploadNeedSrcAndDest() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev");
    writeScripts();
    // Source and destination reach the download and upload scripts in that order, and the scripts
    // echo them.
    assertTrue(gradle("vtDownload", "-Psrc=/remote/a", "-Pdest=local/a").contains("download /remote/a local/a"));
    assertTrue(gradle("vtUpload", "-Psrc=local/b", "-Pdest=/remote/b").contains("upload local/b /remote/b"));
    // A missing source or destination fails the task.
    assertTrue(gradleFails("vtDownload", "-Pdest=local/a").contains("No src path supplied."));
    assertTrue(gradleFails("vtUpload", "-Psrc=local/b").contains("No dest path supplied."));
  }

  @Test
  void cleanRemovesTheStateAndTerraformCache() throws Exception {
    gradle("vtSetup", "-Pinfrastructure=dev");
    writeScripts();
    gradle("vtStart");
    assertTrue(Files.isDirectory(infrastructure.resolve(".terraform")));
    // An empty lock file that clean must also remove.
    write(infrastructure.resolve(".terraform.lock.hcl"), "");

    // `-Pforce=true` skips the off chain and only deletes files.
    assertTrue(gradle("vtClean", "-Pforce=true").contains("Clean up folder"));
    assertFalse(Files.exists(project.resolve(".vtdevops")));
    assertFalse(Files.exists(infrastructure.resolve(".terraform")));
    assertFalse(Files.exists(infrastructure.resolve(".terraform.lock.hcl")));
    // The user's scripts in the infrastructure directory survive the clean.
    assertTrue(Files.isRegularFile(infrastructure.resolve("execute.sh")));
    // A second clean finds nothing and fails.
    assertTrue(gradleFails("vtClean", "-Pforce=true").contains("Nothing to clean up!"));

    // without force the whole off chain runs first
    gradle("vtSetup", "-Pinfrastructure=dev");
    gradle("vtStart");
    String output = gradle("vtClean");
    // Without force, stop output appears before the clean-up message.
    assertTrue(output.indexOf("stop-script-ran") < output.indexOf("Clean up folder"), output);
    assertTrue(output.contains("Deployment destroyed"));
  }

  private void writeScripts() throws IOException {
    // `execute.sh` echoes "execute:" with its arguments, then runs the first argument as a file
    // with `bash` if one exists, otherwise as a command.
    write(infrastructure.resolve("execute.sh"), "echo \"execute: $*\"\nif [ -f \"$1\" ]; then bash \"$1\"; else bash -c \"$1\"; fi\n");
    for (String script : List.of("install", "start", "stop", "uninstall")) {
      // Each lifecycle script only echoes its own marker.
      write(infrastructure.resolve(script + ".sh"), "echo " + script + "-script-ran\n");
    }
    write(infrastructure.resolve("download.sh"), "echo download \"$1\" \"$2\"\n");
    write(infrastructure.resolve("upload.sh"), "echo upload \"$1\" \"$2\"\n");
  }

  /**
   * Requires exit code 0, showing the whole output if not, and returns that output.
   */
  private String gradle(String... args) throws Exception {
    String[] result = run(args);
    assertEquals("0", result[0], result[1]);
    return result[1];
  }

  /**
   * Requires a nonzero exit code and returns the output for message checks.
   */
  private String gradleFails(String... args) throws Exception {
    String[] result = run(args);
    assertTrue(!"0".equals(result[0]), result[1]);
    return result[1];
  }

  private String[] run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("gradle", "--offline", "--console=plain"));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout puts Gradle's failure messages in the returned text.
    Process process = new ProcessBuilder(command).directory(project.toFile()).redirectErrorStream(true).start();
    // Reads all output before `waitFor`, so a full pipe cannot stall the process.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Returns the exit code as a string at index 0 and the combined output at index 1.
    return new String[] {String.valueOf(process.waitFor()), output};
  }

  private static void write(Path file, String content) throws IOException {
    // Creates missing parent directories, such as `infrastructure/dev`, before writing.
    Files.createDirectories(file.getParent());
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
