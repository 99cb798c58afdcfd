/*
 * Carries per-paragraph flags that DOCUtils.getText sets and scanDocument resets and reads.
 */
package com.calvitra.vtapi.formats.doc;

import lombok.Data;

@Data
public class DOCParagraphContext {

    private boolean paragraphHidden;
    private boolean skipParagraph;
    private String text;

    public DOCParagraphContext() {
        this.paragraphHidden = false;
        this.skipParagraph = false;
    }
}
