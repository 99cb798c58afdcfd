/*
 * Previews infrastructure changes by running terraform init and then terraform plan in the
 * infrastructure folder named by the shared extension, the same first two steps ApplyTask takes,
 * and stops before anything is applied. Both commands share one StringBuilder, and a false result
 * from Helper.executeCommand fails the build with that builder's text. The plan is saved as
 * plan.txt in the state folder.
 */
package com.calvitra.vtdevops.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlanTask.class);
  private static ObjectMapper objectMapper = new ObjectMapper();

  public String getDescription() {
    return "Help setup environment with terraform";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() throws IOException, InterruptedException {

    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    StringBuilder stringBuilder = new StringBuilder();
    LOGGER.info("infrastructure Location '{}'", extension.getInfrastructuresFolderName());

    // Init has to succeed before plan; it configures the backend from the extension's key, region
    // and AWS profile.
    if (!Helper.executeCommand(new String[] { "terraform" , "-chdir=" + extension.getInfrastructuresFolderName(), "init" , "-backend-config=key=" + extension.getConfigKey() , "-backend-config=region=" + extension.getRegion(), "-backend-config=profile=" + extension.getAwsProfileName(), "-input=false"} , null, null, stringBuilder)) {
      throw new GradleException("Terraform cannot initialize deployment: " + stringBuilder);
    }

    LOGGER.info("{}", stringBuilder);
    System.out.println(String.format("%s", stringBuilder));

    ArrayList<String> args = new ArrayList();
    args.add("terraform");
    args.add("-chdir=" + extension.getInfrastructuresFolderName());
    args.add("plan");
    args.add("-input=false");
    // This is the same plan.txt path that ApplyTask's apply step reads, though ApplyTask also
    // writes its own plan there first.
    args.add("-out=" + Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/plan.txt");
    args.add("-var=region=" + extension.getRegion());
    args.add("-var=key_generated=" + extension.getConfigKey());
    args.add("-var=tag_generated=" + extension.getTag());
    // branchName is added only when the extension has a non-null value.
    if (extension.getBranchName() != null) {
      args.add("-var=branchName=" + extension.getBranchName());
    }
    
    Helper.getInstance().getOtherArguments(extension, args);
    // Converts the list, including anything Helper added above, into the String[] the executor
    // takes.
    String[] cmd = Arrays.copyOf(args.toArray(), args.size(), String[].class);

    if (!Helper.executeCommand(cmd, null, null, stringBuilder)) {
      throw new GradleException("Terraform cannot plan deployment: " + stringBuilder);
    }
    LOGGER.info("{}", stringBuilder);
    System.out.println(String.format("%s", stringBuilder));
  }
}
