/*
 * Mutable holder for the plugin's shared settings: state file and folder paths, infrastructure and
 * base names with their folders, AWS profile, region, tag, package and branch. The plugin creates
 * it as a project extension and fills it from saved state during apply. getConfigKey joins branch,
 * infrastructure and tag into one key, and toString lists every field.
 */
package com.calvitra.vtdevops.plugin;

import com.calvitra.vtdevops.config.GradleParameters;

public class DevOpsPluginExtension {

    /**
     * Path and name fields start null and keep that value until the plugin sets them; the
     * infrastructure and base fields are set only when a state file was loaded.
     */
    private String stateFolderName = null;
    private String stateFilename = null;
    private String infrastructuresFolderName = null;
    private String infrastructureName = null;
    private String infrastructureBaseName = null;
    private String infrastructuresFolderBaseName = null;
    private String infrastructuresFolderTerraformCache = null;
    /**
     * Profile, region and tag start at the parameter defaults, so they hold values even without
     * saved state; loading state can replace them.
     */
    private String awsProfileName =  GradleParameters.AWS_PROFILE.getDefaultValue();
    private String region =  GradleParameters.REGION.getDefaultValue();
    private String tag =  GradleParameters.TAG.getDefaultValue();
    /**
     * Neither packageName nor branchName has a default; packageName is not set during the plugin's
     * apply.
     */
    private String packageName = null;
    private String branchName = null;
    public String getStateFolderName() {
        return stateFolderName;
    }
    public void setStateFolderName(String stateFolderName) {
        this.stateFolderName = stateFolderName;
    }
    public String getStateFilename() {
        return stateFilename;
    }
    public void setStateFilename(String stateFilename) {
        this.stateFilename = stateFilename;
    }
    public String getInfrastructuresFolderName() {
        return infrastructuresFolderName;
    }
    public void setInfrastructuresFolderName(String infrastructuresFolderName) {
        this.infrastructuresFolderName = infrastructuresFolderName;
    }
    public String getInfrastructureName() {
        return infrastructureName;
    }
    public void setInfrastructureName(String infrastructureName) {
        this.infrastructureName = infrastructureName;
    }
    public String getInfrastructureBaseName() {
        return infrastructureBaseName;
    }
    public void setInfrastructureBaseName(String infrastructureBaseName) {
        this.infrastructureBaseName = infrastructureBaseName;
    }
    public String getInfrastructuresFolderBaseName() {
        return infrastructuresFolderBaseName;
    }
    public void setInfrastructuresFolderBaseName(String infrastructuresFolderBaseName) {
        this.infrastructuresFolderBaseName = infrastructuresFolderBaseName;
    }
    public String getInfrastructuresFolderTerraformCache() {
        return infrastructuresFolderTerraformCache;
    }
    public void setInfrastructuresFolderTerraformCache(String infrastructuresFolderTerraformCache) {
        this.infrastructuresFolderTerraformCache = infrastructuresFolderTerraformCache;
    }
    public String getAwsProfileName() {
        return awsProfileName;
    }
    public void setAwsProfileName(String awsProfileName) {
        this.awsProfileName = awsProfileName;
    }
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getBranchName() {
        return branchName;
    }
    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    /**
     * A null branch is left out with its space. For example, branch "main", infrastructure "dev"
     * and tag "terraform controlled" give "main dev terraform controlled", and without a branch
     * give "dev terraform controlled".
     */
    public String getConfigKey() {
        return (branchName == null ? "" : branchName + " ") + infrastructureName + " " + tag;
    }

    @Override
    public String toString() {
        // Uses the platform line separator, so the lines follow the running system's convention;
        // null fields print as the text "null".
        String eol = System.getProperty("line.separator");
        return "[vtDevOps Gradle Plugin]" + eol
                + "stateFolderName: " + stateFolderName + eol
                + "stateFilename: " + stateFilename + eol
                + "infrastructuresFolderName: " + infrastructuresFolderName + eol
                + "infrastructureName: " + infrastructureName + eol
                + "infrastructureBaseName: " + infrastructureBaseName + eol
                + "infrastructuresFolderBaseName: " + infrastructuresFolderBaseName + eol
                + "infrastructuresFolderTerraformCache: " + infrastructuresFolderTerraformCache + eol
                + "awsProfileName: " + awsProfileName + eol
                + "region: " + region + eol
                + "tag: " + tag + eol
                + "packageName: " + packageName + eol
                + "branchName: " + branchName + eol;
    }
}
