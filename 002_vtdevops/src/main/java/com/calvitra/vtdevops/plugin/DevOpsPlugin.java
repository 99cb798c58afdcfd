/*
 * Sets up the plugin on a project: it registers a shared settings extension, fills it from a saved
 * state map when the state file exists, then creates the vt tasks. Dependencies chain a bring-up
 * path (setup, apply, install, start) and a teardown path (stop, uninstall, destroy). Declared
 * file inputs and outputs let Gradle relate tasks through the state file, outputs.properties,
 * install.out and start.out. setupFileProperty builds each of those file properties through
 * reflection, so either of two Gradle API shapes is supported.
 */
package com.calvitra.vtdevops.plugin;

import com.calvitra.vtdevops.config.Constants;
import com.calvitra.vtdevops.config.GradleParameters;
import com.calvitra.vtdevops.tasks.ApplyTask;
import com.calvitra.vtdevops.tasks.CleanTask;
import com.calvitra.vtdevops.tasks.DestroyTask;
import com.calvitra.vtdevops.tasks.DownloadTask;
import com.calvitra.vtdevops.tasks.ExecuteTask;
import com.calvitra.vtdevops.tasks.InstallTask;
import com.calvitra.vtdevops.tasks.OffTask;
import com.calvitra.vtdevops.tasks.OnTask;
import com.calvitra.vtdevops.tasks.PlanTask;
import com.calvitra.vtdevops.tasks.RestartTask;
import com.calvitra.vtdevops.tasks.SetupTask;
import com.calvitra.vtdevops.tasks.ShowTask;
import com.calvitra.vtdevops.tasks.StartTask;
import com.calvitra.vtdevops.tasks.StopTask;
import com.calvitra.vtdevops.tasks.UninstallTask;
import com.calvitra.vtdevops.tasks.UploadTask;
import com.calvitra.vtdevops.util.Helper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;

public class DevOpsPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // The extension is created once per project and filled here at configuration time, so
        // values set below are in place before any task runs.
        DevOpsPluginExtension state = project.getExtensions().create("shared", DevOpsPluginExtension.class);

        // load the saved state if it has been used before
        String projectFolder = Helper.getProjectFolder(project);
        // Both the state file path and the state folder are derived from the project folder; the
        // folder is recomputed on the next line rather than reused from projectFolder.
        state.setStateFilename(Helper.getStateFilename(projectFolder));
        state.setStateFolderName(Helper.getStateFolderName(Helper.getProjectFolder(project)));
        // Without a state file nothing is loaded: profile, region and tag keep their defaults, and
        // the infrastructure, base and branch fields stay null.
        if (Files.isRegularFile(Paths.get(state.getStateFilename()))) {
            Map<String, Object> vtDevOpsState = Helper.readMap(state.getStateFilename());
            // These three keys are read without a containsKey check, so a missing key stores null,
            // replacing the default profile.
            state.setAwsProfileName((String)vtDevOpsState.get(GradleParameters.AWS_PROFILE.getName()));
            state.setInfrastructureName((String)vtDevOpsState.get(GradleParameters.INFRASTRUCTURE.getName()));
            state.setBranchName((String)vtDevOpsState.get(GradleParameters.BRANCH_NAME.getName()));
            // For example, projectFolder "/work/app" and infrastructure "dev" give
            // "/work/app/infrastructure/dev".
            state.setInfrastructuresFolderName(projectFolder + "/" + Constants.CONFIG_FOLDER + "/" + state.getInfrastructureName());
            if (vtDevOpsState.containsKey(GradleParameters.BASE.getName())) {
                state.setInfrastructureBaseName((String)vtDevOpsState.get(GradleParameters.BASE.getName()));
                state.setInfrastructuresFolderBaseName(projectFolder + "/" + Constants.CONFIG_FOLDER + "/" + state.getInfrastructureBaseName());
            }
            // Tag and region are copied only when present, so the defaults "terraform controlled"
            // and "us-west-2" survive a state map that lacks them.
            if (vtDevOpsState.containsKey(GradleParameters.TAG.getName())) {
                state.setTag((String) vtDevOpsState.get(GradleParameters.TAG.getName()));
            }
            if (vtDevOpsState.containsKey(GradleParameters.REGION.getName())) {
                state.setRegion((String)vtDevOpsState.get(GradleParameters.REGION.getName()));
            }
        }
        // This runs after the load so it is built from whatever infrastructure folder was just
        // set.
        state.setInfrastructuresFolderTerraformCache(state.getInfrastructuresFolderName() + "/.terraform");

        Task setupTask = project.getTasks().create("vtSetup", SetupTask.class);
        // vtSetup declares the state file as its output, and vtPlan and vtApply declare it as
        // input, so Gradle sees them linked through that file.
        setupTask.getOutputs().file(setupFileProperty(project, new File(Helper.getStateFilename(Helper.getProjectFolder(project)))));

        Task planTask = project.getTasks().create("vtPlan", PlanTask.class).dependsOn(setupTask);
        planTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFilename(Helper.getProjectFolder(project)))));

        Task applyTask = project.getTasks().create("vtApply", ApplyTask.class).dependsOn(setupTask);
        applyTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFilename(Helper.getProjectFolder(project)))));
        // outputs.properties in the state folder is produced here and is the declared input of
        // vtExecute, vtShow, vtDownload and vtUpload.
        applyTask.getOutputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/outputs.properties")));

        // Install needs apply, and start needs install, so requesting vtStart also runs apply and
        // install.
        Task installTask = project.getTasks().create("vtInstall", InstallTask.class).dependsOn(applyTask);

        Task startTask = project.getTasks().create("vtStart", StartTask.class).dependsOn(installTask);
        // Start reads install.out and writes start.out, both in the state folder.
        startTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/install.out")));
        startTask.getOutputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/start.out")));

        // Because start already depends on install and install on apply, this task runs them in
        // the order apply, install, start.
        project.getTasks().create("vtOn", OnTask.class).dependsOn(applyTask, installTask, startTask);

        // Stop has no dependencies, so it can run alone; uninstall and destroy each pull in the
        // step before them.
        Task stopTask = project.getTasks().create("vtStop", StopTask.class);

        Task uninstallTask = project.getTasks().create("vtUninstall", UninstallTask.class).dependsOn(stopTask);

        Task destroyTask = project.getTasks().create("vtDestroy", DestroyTask.class).dependsOn(uninstallTask);

        Task offTask = project.getTasks().create("vtOff", OffTask.class);
        offTask.dependsOn(stopTask, uninstallTask, destroyTask);

        // dependsOn by itself leaves stop and start unordered; the mustRunAfter rule below
        // supplies the order.
        project.getTasks().create("vtRestart", RestartTask.class).dependsOn(stopTask, startTask);

        startTask.mustRunAfter(stopTask); // when both are scheduled, stop runs before start

        // These four tasks have only a file input and no task dependency, so running them never
        // triggers apply.
        Task executeTask = project.getTasks().create("vtExecute", ExecuteTask.class);
        executeTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/outputs.properties")));

        Task showTask = project.getTasks().create("vtShow", ShowTask.class);
        showTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/outputs.properties")));

        Task downloadTask = project.getTasks().create("vtDownload", DownloadTask.class);
        downloadTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/outputs.properties")));

        Task uploadTask = project.getTasks().create("vtUpload", UploadTask.class);
        uploadTask.getInputs().file(setupFileProperty(project, new File(Helper.getStateFolderName(Helper.getProjectFolder(project)) + "/outputs.properties")));

        Task cleanTask = project.getTasks().create("vtClean", CleanTask.class);

        // vtClean runs the full teardown first unless the project property force equals exactly
        // "true"; for example, -Pforce=true skips vtOff, while -Pforce=yes or no property keeps
        // it.
        if (!project.hasProperty("force") || (project.hasProperty("force") && !project.findProperty("force").toString().equals("true"))) {
            cleanTask.dependsOn(offTask);
        }

    }

    // method to setup file input/output depending on the Gradle version
    private RegularFileProperty setupFileProperty(Project project, File file) {
        // Tries the ObjectFactory API first and falls back to the project layout API only if the
        // first lookup failed.
        ObjectFactory objectFactory = project.getObjects();
        RegularFileProperty prop = null;
        int version = -1;

        // check for Gradle 6
        Method method = null;
        try {
            // getMethod throws when ObjectFactory has no public fileProperty method; the catch
            // leaves method null and version at -1.
            method = ObjectFactory.class.getMethod("fileProperty");
            version = 6;
        } catch (Exception e) {
            // can't use Gradle 6 so try Gradle 4
        }
        if (version == 6) {
            try {
                // A method that exists but cannot be invoked ends configuration with a
                // GradleException instead of trying the fallback.
                prop = (RegularFileProperty) method.invoke(objectFactory);
            } catch (Exception e) {
                throw new GradleException("Can't use this version of gradle");
            }
        }

        // check for Gradle 4
        if (method == null) {
            try {
                // The lookup uses the runtime class of the project layout object.
                method = project.getLayout().getClass().getMethod("fileProperty");
                version = 4;
            } catch (Exception e) {
                // can't use any version
            }
            if (version == 4) {
                try {
                    prop = (RegularFileProperty) method.invoke(project.getLayout());
                } catch (Exception e) {
                    throw new GradleException("Can't use this version of gradle");
                }
            }
        }

        // If neither lookup succeeded, prop is still null and is returned without a file set.
        if (prop != null) {
            prop.set(file);
        }

        return prop;
    }

}
