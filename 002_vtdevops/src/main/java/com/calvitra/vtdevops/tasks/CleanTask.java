/*
 * Deletes local provisioning leftovers: the state folder, plus the .terraform cache and
 * .terraform.lock.hcl inside the infrastructure folder, leaving the terraform configuration itself
 * in place. The task fails with "Nothing to clean up!" when the state folder is missing, so the
 * cache and lock file are removed only when a state folder exists.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;

public class CleanTask extends DefaultTask {

  public String getDescription() {
    return "Remove all traces of currently setup provisioning environment for terraform but keep infrastructure configuration";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() throws IOException {
    System.out.println("Starting Cleaning Task");
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    
    // The derived cache path is stored on the shared extension before use, so anything reading
    // that extension later in the build sees it.
    extension.setInfrastructuresFolderTerraformCache(extension.getInfrastructuresFolderName() + "/.terraform");

    if (!Files.isDirectory(Paths.get(extension.getStateFolderName()))) {
      throw new GradleException("Nothing to clean up!");
    } else {
      if (Files.isDirectory(Paths.get(extension.getStateFolderName()))) {
        System.out.println("Clean up folder " + extension.getStateFolderName());
        Helper.removeFolder(extension.getStateFolderName());
      }
      // Each removal is guarded by an existence check, so a partly cleaned environment causes no
      // error.
      if (Files.isDirectory(Paths.get(extension.getInfrastructuresFolderTerraformCache()))) {
        System.out.println("Cleaning up terraform cache folder " + extension.getInfrastructuresFolderTerraformCache());
        Helper.removeFolder(extension.getInfrastructuresFolderTerraformCache());
      }
      if (Files.isRegularFile(Paths.get(extension.getInfrastructuresFolderName() + "/.terraform.lock.hcl"))) {
        System.out.println("Cleaning up terraform HCL lock file " + extension.getInfrastructuresFolderName() + "/.terraform.lock.hcl");
        (new File(extension.getInfrastructuresFolderName() + "/.terraform.lock.hcl")).delete();
      }
    }
  }
}
