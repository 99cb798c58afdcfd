/*
 * Tears down a deployment with terraform destroy, but only when outputs.properties, written by
 * ApplyTask, exists in the state folder; otherwise it only logs that the deployment is already
 * destroyed. An optional destroy.sh runs first, and a false result from it stops the task before
 * terraform is called.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestroyTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(DestroyTask.class);

  public String getDescription() {
    return "Shutdown and remote provisioning environment with terraform";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() throws IOException, InterruptedException {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    // p serves both as the existence check and as the file deleted after a successful destroy.
    Path p = Paths.get(Helper.getStateFolderName(Helper.getProjectFolder(getProject()))+ "/outputs.properties");

    if (Files.isRegularFile(p)){

      StringBuilder stringBuilder = new StringBuilder();

      // Run the destroy.sh script, if present, before tearing down
      if (Files.isRegularFile(Paths.get(extension.getInfrastructuresFolderName() + "/destroy.sh"))) {
        if (!Helper.executeCommand(new String[] { "bash", "destroy.sh"}, null, extension.getInfrastructuresFolderName(), stringBuilder)) {
          throw new GradleException("Cannot run destroy.sh script: " + stringBuilder);
        }
      }

      // Unlike the apply step, destroy gets only region and an optional branchName, without the
      // key or tag variables or any arguments from Helper.
      ArrayList<String> args = new ArrayList();
      args.add("terraform");
      args.add("-chdir=" + extension.getInfrastructuresFolderName());
      args.add("destroy");
      args.add("-var=region=" + extension.getRegion());
      if (extension.getBranchName() != null) {
        args.add("-var=branchName=" + extension.getBranchName());
      }
      // -auto-approve skips terraform's interactive confirmation.
      args.add("-auto-approve");
      String[] cmd = Arrays.copyOf(args.toArray(), args.size(), String[].class);
  
      if (!Helper.executeCommand(cmd, null, null, stringBuilder)) {
        throw new GradleException("Terraform cannot destroy deployment: " + stringBuilder);
      }
      // The marker is deleted only after destroy succeeds, so a failed teardown leaves it in place
      // and the task runs again next time.
      Files.delete(p);
      LOGGER.info("{}", stringBuilder);
      LOGGER.info("Deployment destroyed");
      System.out.println(String.format("%s\nDeployment destroyed", stringBuilder));

    } else {
      LOGGER.info("Deployment already destroyed");
    }
  }
}
