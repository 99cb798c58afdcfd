/*
 * Prepares a Terraform working folder for a named infrastructure and records the chosen settings
 * in a state file, but only when the current state file cannot be read. Settings come from the
 * AWS_PROFILE environment variable and from -P project properties, and are stored on the shared
 * plugin extension. From them the task builds folder paths under "infrastructure" in the project
 * folder. It then creates an empty folder, copies a base folder, or reuses an existing one, and
 * writes the settings map through Helper last of all.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.config.GradleParameters;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetupTask.class);

    /**
     * Sends the same text both to the logger at info level and to stdout, because Gradle hides
     * info logging at its default log level.
     */
    protected void usage() {
        LOGGER.info("Usage ./gradlew vtSetup [-P" + GradleParameters.AWS_PROFILE.getName() +
                "=<NAME> (default: " + GradleParameters.AWS_PROFILE.getDefaultValue() + ")] [-P" +
                GradleParameters.INFRASTRUCTURE.getName() + "=<NAME>] [-P" + GradleParameters.BASE.getName() + "=<NAME>] [-P" +
                GradleParameters.BRANCH_NAME.getName() + "=<NAME>] [-P" +
                GradleParameters.REGION.getName() + "=<NAME> (default: " + GradleParameters.REGION.getDefaultValue() + ")] [-P" +
                GradleParameters.TAG.getName() + "=<NAME> (default: " + GradleParameters.TAG.getDefaultValue() + ")] [-P" +
                GradleParameters.PACKAGE_NAME.getName() + "=<NAME>]");

        System.out.println("Usage ./gradlew vtSetup [-P" + GradleParameters.AWS_PROFILE.getName() +
                "=<NAME> (default: " + GradleParameters.AWS_PROFILE.getDefaultValue() + ")] [-P" +
                GradleParameters.INFRASTRUCTURE.getName() + "=<NAME>] [-P" + GradleParameters.BASE.getName() + "=<NAME>] [-P" +
                GradleParameters.BRANCH_NAME.getName() + "=<NAME>] [-P" +
                GradleParameters.REGION.getName() + "=<NAME> (default: " + GradleParameters.REGION.getDefaultValue() + ")] [-P" +
                GradleParameters.TAG.getName() + "=<NAME> (default: " + GradleParameters.TAG.getDefaultValue() + ")] [-P" +
                GradleParameters.PACKAGE_NAME.getName() + "=<NAME>]");
    }

    @TaskAction
    void action() {
        // Every step below reads or writes this extension instance, registered under the name
        // "shared".
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        try {
            // The map that is read is discarded, so this call only tests whether the state file
            // loads. If it loads, the task does nothing at all, and new -P values are ignored. Any
            // exception, such as a missing or unreadable file, leads into the setup path below.
            Helper.readMap(extension.getStateFilename());
        } catch (Exception e) {
            final String projectFolder = Helper.getProjectFolder(getProject());

            extension.setStateFilename(Helper.getStateFilename(projectFolder));
            extension.setStateFolderName(Helper.getStateFolderName(Helper.getProjectFolder(getProject())));

            // Profile precedence: the extension's existing value, then the AWS_PROFILE environment
            // variable, then a -P property, which overrides both.
            final String envProfile = System.getenv("AWS_PROFILE");
            if (envProfile != null) {
                extension.setAwsProfileName(envProfile);
            }
            if (getProject().hasProperty(GradleParameters.AWS_PROFILE.getName())) {
                extension.setAwsProfileName(getProject().findProperty(GradleParameters.AWS_PROFILE.getName()).toString());
            }
            // Infrastructure is the only required property. Without it, usage is printed and the
            // build fails before anything is created on disk.
            if (!getProject().hasProperty(GradleParameters.INFRASTRUCTURE.getName())) {
                usage();
                throw new GradleException("No existing infrastructure configuration found. Please provide a name for your infrastructure by passing the parameter 'infrastructure'.");
            }

            if (getProject().hasProperty(GradleParameters.BRANCH_NAME.getName())) {
                extension.setBranchName(getProject().findProperty(GradleParameters.BRANCH_NAME.getName()).toString());
            }
            extension.setInfrastructureName(getProject().findProperty(GradleParameters.INFRASTRUCTURE.getName()).toString());
            // For example, project folder /work/app and -Pinfrastructure=dev give
            // /work/app/infrastructure/dev.
            extension.setInfrastructuresFolderName(projectFolder + "/" + "infrastructure" + "/" +
                    extension.getInfrastructureName());

            HashMap<String, Object> vtDevOpsState = new HashMap<>();

            // Continuing the example, the cache path is /work/app/infrastructure/dev/.terraform.
            extension.setInfrastructuresFolderTerraformCache(extension.getInfrastructuresFolderName() + "/" + ".terraform");

            // A base property whose text equals "extension 'base'" is handled the same as having
            // no base at all.
            if (getProject().hasProperty(GradleParameters.BASE.getName()) &&
                    !"extension 'base'".equals(getProject().findProperty(GradleParameters.BASE.getName()).toString())) {
                extension.setInfrastructureBaseName(getProject().findProperty(GradleParameters.BASE.getName()).toString());
                extension.setInfrastructuresFolderBaseName(projectFolder + "/" + "infrastructure" + "/" +
                        extension.getInfrastructureBaseName());
            } else {
                // Empty strings rather than null let the isEmpty test below run on the no-base
                // path, and the equality check never matches a real infrastructure name.
                extension.setInfrastructureBaseName("");
                extension.setInfrastructuresFolderBaseName("");
            }

            if (getProject().hasProperty(GradleParameters.REGION.getName())) {
                extension.setRegion(getProject().findProperty(GradleParameters.REGION.getName()).toString());
            }
            if (getProject().hasProperty(GradleParameters.TAG.getName())) {
                extension.setTag(getProject().findProperty(GradleParameters.TAG.getName()).toString());
            }
            if (getProject().hasProperty(GradleParameters.PACKAGE_NAME.getName())) {
                extension.setPackageName(getProject().findProperty(GradleParameters.PACKAGE_NAME.getName()).toString());
            }

            // createDirectory does not create parents, so the project folder must already exist.
            // Both this folder and each infrastructure folder are created one level at a time.
            final String infrastructuresFolderName = projectFolder + "/" + "infrastructure";
            // Create general infrastructures folder
            if (!java.nio.file.Files.isDirectory(Paths.get(infrastructuresFolderName))) {
                try {
                    Files.createDirectory(Paths.get(infrastructuresFolderName));
                } catch (IOException exception) {
                    throw new GradleException(String.format("Cannot create general infrastructures folder '%s'",
                            infrastructuresFolderName));
                }
            }

            // The map is filled now but written only after every folder check and creation has
            // succeeded. A failure therefore leaves no state file, and the next run tries setup
            // again.
            vtDevOpsState.put(GradleParameters.AWS_PROFILE.getName(), extension.getAwsProfileName());
            vtDevOpsState.put(GradleParameters.INFRASTRUCTURE.getName(), extension.getInfrastructureName());
            vtDevOpsState.put(GradleParameters.BASE.getName(), extension.getInfrastructureBaseName());
            vtDevOpsState.put(GradleParameters.REGION.getName(), extension.getRegion());
            vtDevOpsState.put(GradleParameters.TAG.getName(), extension.getTag());
            vtDevOpsState.put(GradleParameters.PACKAGE_NAME.getName(), extension.getPackageName());
            vtDevOpsState.put(GradleParameters.BRANCH_NAME.getName(), extension.getBranchName());

            // For example, -Pinfrastructure=dev -Pbase=dev fails here, before the dev folder is
            // created or copied.
            if (extension.getInfrastructureBaseName() != null && extension.getInfrastructureBaseName().equals(extension.getInfrastructureName())) {
                throw new GradleException(String.format("Infrastructure '%s' and base '%s' should not be the same",
                        extension.getInfrastructureName(), extension.getInfrastructureBaseName()));
            }

            // There are three outcomes. An existing folder is reused as it is and any base is
            // ignored. A missing folder without a base is created empty. A missing folder with a
            // base is filled by copying the base folder.
            if (!java.nio.file.Files.isDirectory(Paths.get(extension.getInfrastructuresFolderName()))) {
                if (extension.getInfrastructureBaseName().isEmpty()) {
                    LOGGER.info("Creating infrastructure '{}' in '{}'",  extension.getInfrastructureName(),
                            extension.getInfrastructuresFolderName());
                    System.out.println(String.format("Creating infrastructure '%s' in '%s'",
                            extension.getInfrastructureName(), extension.getInfrastructuresFolderName()));
                    try {
                        Files.createDirectory(Paths.get(extension.getInfrastructuresFolderName()));
                    } catch (IOException exception) {
                        throw new GradleException(String.format("Cannot create infrastructure folder '%s'",
                                extension.getInfrastructuresFolderName()));
                    }
                } else {
                    LOGGER.info("Creating infrastructure '{}' from base '{}' in '{}'",
                            extension.getInfrastructureName(), extension.getInfrastructureBaseName(),
                            extension.getInfrastructuresFolderName());
                    System.out.println(String.format("Creating infrastructure '%s' from base '%s' in '%s'",
                            extension.getInfrastructureName(), extension.getInfrastructureBaseName(),
                            extension.getInfrastructuresFolderName()));
                    // The base must already exist as a folder under the infrastructure directory,
                    // otherwise the build fails before anything is copied.
                    if (!java.nio.file.Files.isDirectory(Paths.get(extension.getInfrastructuresFolderBaseName()))) {
                        throw new GradleException(String.format("Base infrastructure folder '%s' does not exist",
                                extension.getInfrastructuresFolderBaseName()));
                    }
                    try {
                        // An IOException during the copy is replaced by a GradleException whose
                        // message names only the target folder, not the cause.
                        Helper.copyFolder(extension.getInfrastructuresFolderBaseName(), extension.getInfrastructuresFolderName());
                    } catch (IOException exception) {
                        throw new GradleException(String.format("Cannot create infrastructure folder '%s'",
                                extension.getInfrastructuresFolderName()));
                    }
                }
            } else {
                LOGGER.info("Reusing existing infrastructure '{}' found in '{}'",  extension.getInfrastructureName(),
                        extension.getInfrastructuresFolderName());
                System.out.println(String.format("Reusing existing infrastructure '%s' found in '%s'",
                        extension.getInfrastructureName(), extension.getInfrastructuresFolderName()));
            }

            // Creating the state folder ensures the state file written next has an existing parent
            // directory.
            if (!java.nio.file.Files.isDirectory(Paths.get(extension.getStateFolderName()))) {
                try {
                    Files.createDirectory(Paths.get(extension.getStateFolderName()));
                } catch (IOException exception) {
                    throw new GradleException(String.format("Cannot create VT DevOps state folder '%s'",
                            extension.getStateFolderName()));
                }
            }

            // This is the last step that changes disk state. Once it succeeds, later runs of this
            // task find a readable state file and skip setup.
            Helper.writeMap(extension.getStateFilename(), vtDevOpsState);

            // The %h and %p here are ssh config tokens, not format specifiers: the string is never
            // passed to String.format, so they are printed literally.
            final String output = "Please ensure you have setup the ProxyCommand for SSH over SSM. " +
                    "Please refer for https://docs.example/wiki/spaces/DO/pages/573800459/Integrating+with+Terraform+with+the+VtDevOps+Gradle+Plugin for more details.\n" +
                    "Note: To use SSH over SSM put the following in your ${HOME}/.ssh/config file or /etc/ssh/ssh_config:\n" +
                    "# SSH over Session Manager\n" +
                    "host i-* mi-*\n" +
                    "    ProxyCommand sh -c \"aws ssm start-session --target %h --document-name AWS-StartSSHSession --parameters 'portNumber=%p'\"";
            LOGGER.info(output);
            System.out.println(output);
        }
    }

    /**
     * The description and group set here are what Gradle shows for this task in its task listing.
     */
    public String getDescription() {
        return "Setup a provisioning environment for terraform";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
