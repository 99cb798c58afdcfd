/*
 * Provisions an environment by running terraform init, plan, apply and output against the
 * infrastructure folder named in the shared extension, then an optional apply.sh from that folder.
 * Every step goes through Helper.executeCommand with one shared StringBuilder, and a false result
 * aborts the build with a GradleException carrying the builder's text. The plan file in the state
 * folder links the plan step to the apply step.
 */
package com.calvitra.vtdevops.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(ApplyTask.class);
  private static ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Gradle shows this description, and the group below, in its task listing.
   */
  public String getDescription() {
    return "Setup and launch environment with terraform and execute user data post launch apply.sh script";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() throws IOException, InterruptedException {
    // The extension must be registered under the name shared; findByName returns null otherwise
    // and the first getter call fails.
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    StringBuilder stringBuilder = new StringBuilder();
    LOGGER.info("infrastructure Location '{}'", extension.getInfrastructuresFolderName());

    // The backend key, region and AWS profile all come from the extension; -input=false makes
    // terraform fail rather than wait at a prompt.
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
    // The apply step reads this same plan.txt path, so both must resolve to the same state folder.
    args.add("-out=" + Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/plan.txt");
    args.add("-var=region=" + extension.getRegion());
    args.add("-var=key_generated=" + extension.getConfigKey());
    args.add("-var=tag_generated=" + extension.getTag());
    if (extension.getBranchName() != null) {
      args.add("-var=branchName=" + extension.getBranchName());
    }

    Helper.getInstance().getOtherArguments(extension, args);
    // Arrays.copyOf with String[].class converts the Object[] returned by toArray into the
    // String[] the executor takes.
    String[] cmd = Arrays.copyOf(args.toArray(), args.size(), String[].class);

    if (!Helper.executeCommand(cmd, null, null, stringBuilder)) {
      throw new GradleException("Terraform cannot plan deployment: " + stringBuilder);
    }
    LOGGER.info("{}", stringBuilder);
    System.out.println(String.format("%s", stringBuilder));

    
    // Applying the saved plan file carries out exactly what the plan step recorded, and
    // -auto-approve skips terraform's confirmation prompt.
    if (!Helper.executeCommand(new String[] { "terraform" , "-chdir=" + extension.getInfrastructuresFolderName(), "apply", "-input=false", "-auto-approve", Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/plan.txt" } , null, null, stringBuilder)) {
      throw new GradleException("Terraform cannot apply deployment: " + stringBuilder);
    }
    LOGGER.info("{}", stringBuilder);
    System.out.println(String.format("%s", stringBuilder));
    
    // Get terraform output
    if (!Helper.executeCommand(new String[] { "terraform" , "-chdir=" + extension.getInfrastructuresFolderName(), "output", "-json" } , null, null, stringBuilder)) {
      throw new GradleException("Terraform cannot get deployment outputs:" + stringBuilder);
    }
    
    // DestroyTask treats the presence of outputs.properties as the sign that a deployment exists.
    Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/outputs.properties", stringBuilder.toString());
    
    // Check for post launch script to execute
    if (Files.isRegularFile(Paths.get(extension.getInfrastructuresFolderName() + "/apply.sh"))) {
      if (!Helper.executeCommand(new String[] { "bash", "apply.sh"}, null, extension.getInfrastructuresFolderName(), stringBuilder)) {
        throw new GradleException("Cannot run apply.sh script: " + stringBuilder);
      }
      LOGGER.info("{}", stringBuilder);
      System.out.println(String.format("%s", stringBuilder));
    }
    
    // apply.out receives the builder text whether or not apply.sh ran.
    Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/apply.out", stringBuilder.toString());
    
    Helper.outputInfo(getProject());
  }
}
