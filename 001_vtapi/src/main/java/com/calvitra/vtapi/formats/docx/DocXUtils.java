/*
 * Extracts paragraphs and tables from a .docx byte array loaded with docx4j and passes their text
 * to an Analyser. scanDocument loads the package, and getWordElementsFromMLPackage walks the body:
 * paragraphs become DocXWordParagraph, tables become DocXWordTable trees of cells, and other body
 * elements are searched for nested paragraphs and tables. The collected elements are then sent to
 * prepareText in order, with tables walked cell by cell. The Analysis holds the shared state: a
 * set of paragraphs already handled, so each P yields elements at most once, and a running
 * paragraph index that advances for each handled paragraph and each table row. Styles are read
 * into an id map once per document and passed down for heading detection.
 */
package com.calvitra.vtapi.formats.docx;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.Analysis;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.Docx4J;
import org.docx4j.TraversalUtil;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.listnumbering.Emulator;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.VmlShapeElements;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.springframework.util.ObjectUtils;

@Slf4j
public class DocXUtils {
    /**
     * Lazily created shared instance; there are no other instance fields, so all per-document
     * state travels in the Analysis passed through the calls.
     */
    private static DocXUtils instance = null;

    private DocXUtils() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DocXUtils getInstance() {
        if (instance == null)
            instance = new DocXUtils();

        return instance;
    }

    /**
     * o must be a JAXBElement whose value is a T; anything else throws ClassCastException.
     */
    private <T> T getJAXBObject(Object o, Class<T> type) {
        return type.cast(((JAXBElement) o).getValue());
    }

    /**
     * Pre-order search for objects whose class is exactly toSearch, so subclasses do not match. A
     * match is added without looking inside it. When root is given, any object of root's class
     * other than root itself is neither added nor descended into, so nested copies of the root
     * type are skipped.
     */
    private <T> List<T> getElementSkipNestedRoot(Object root, Object obj, Class<T> toSearch) {
        List<T> result = new ArrayList<>();

        // JAXBElement is just a wrapper so unwrap it
        if (obj instanceof JAXBElement)
            obj = ((JAXBElement<?>) obj).getValue();

        List<?> children = null;

        if (root == null || obj.getClass() != root.getClass() || obj == root) {
            // if it matches our search criteria, add it to the list.
            if (obj.getClass().equals(toSearch))
                result.add((T) obj);
                // if not, and can have children, search kids

            else
                children = getChildren(obj);
        }

        // children stays null for matches, for skipped nested roots and for types getChildren does
        // not know, which ends that branch.
        if (children != null) {
            for (Object child : children) {
                result.addAll(getElementSkipNestedRoot(root, child, toSearch));
            }
        }

        return result;
    }


    /**
     * With skipNestedRootType the object itself becomes the root, so descendants of its own class
     * are skipped; with false every level is searched.
     */
    private <T> List<T> getAllElementFromObject(boolean skipNestedRootType, Object obj, Class<T> toSearch) {
        return getElementSkipNestedRoot(skipNestedRootType ? obj : null, obj, toSearch);
    }

    /**
     * Post-order search for several exact classes: descendants are collected before the object
     * itself. Unlike the single-class search it keeps descending into matches, so a P inside a
     * matched Tbl is also returned.
     */
    @SafeVarargs
    private final <T> List<T> getElementsSkipNestedRoot(Object root, Object obj, Class<T>... toSearch) {
        ArrayList<T> result = new ArrayList<T>();

        // This check sees the object before it is unwrapped, so a JAXBElement is compared by its
        // wrapper class, not by the class of its value.
        if (root != null && obj.getClass() == root.getClass() && obj != root) {
            return result;
        }

        String qname = "";
        // JAXBElement is just a wrapper so unwrap it
        if (obj instanceof JAXBElement) {
            qname = ((JAXBElement) obj).getName().getLocalPart();
            obj = ((JAXBElement<?>) obj).getValue();
        }

        // Field instruction text is dropped together with its subtree, so field codes do not reach
        // the collected text.
        if (qname.equals("instrText"))
            return result;

        List<?> children = getChildren(obj);

        if (children != null) {
            for (Object child : children) {
                result.addAll(getElementsSkipNestedRoot(root, child, toSearch));
            }
        }

        // if it matches our search criteria, add it to the list.
        if (Arrays.asList(toSearch).contains(obj.getClass()))
            result.add((T) obj);

        return result;
    }

    private List<?> getAllElementsFromObject(boolean skipNestedRootType, Object obj, Class... toSearch) {
        return getElementsSkipNestedRoot(skipNestedRootType ? obj : null, obj, toSearch);
    }

    private String getText(Object parent) {
        return getText(parent, true);
    }

    /**
     * Joins the Text values under parent in document order and writes each R.Tab as a tab
     * character. Nested objects of parent's own class are skipped, so text of paragraphs inside
     * this one, for example in text boxes, is left to their own handling. Example: runs "Name", a
     * tab and "Value" give "Name\tValue" before the pattern is applied.
     */
    private String getText(Object parent, boolean stripLeadingTabs) {
        List<?> textPieces = getAllElementsFromObject(true, parent, Text.class, R.Tab.class);

        String r = textPieces.stream().
                map(t -> t instanceof Text ? ((Text) t).getValue() : "\t").
                collect(Collectors.joining());
        if (stripLeadingTabs) {
            // replaceAll removes every match of the pattern anywhere in the string, not only at
            // its start.
            return Constants.WHITE_SPACE_PATTERN.matcher(r).replaceAll("");
        }
        return r;
    }

    /**
     * Asks docx4j's list numbering Emulator for the paragraph's formatted number and level. A
     * missing result or an empty number string means the paragraph is not numbered and gives null.
     */
    private DocXWordNumber getWordNumber(WordprocessingMLPackage mlPackage, P p) {
        try {
            Emulator.ResultTriple resultTriple = Emulator.getNumber(mlPackage, p.getPPr());

            if (resultTriple != null) {
                if (ObjectUtils.isEmpty(resultTriple.getNumString())) {
                    return null;
                }

                DocXWordSymbol symbol = new DocXWordSymbol(resultTriple.getNumString());
                // The level is the numbering level's ilvl, so a first-level list item gives 0.
                return new DocXWordNumber(resultTriple.getLvl().getIlvl().intValue(), symbol);
            }

            return null;

        } catch (RuntimeException e) {
            // Numbering is optional, so fall back to no numbering rather than
            // failing the whole document.
            log.debug("Failed to get word number for paragraph, continuing without numbering: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Copies merge data from the cell properties. hMerge is parsed as an integer; a non-numeric
     * value throws NumberFormatException, and no catch on the way out of scanDocument handles it.
     * gridSpan is used only when tableTc already holds an hMerge value.
     */
    private void handleTableCellSplits(Tc tc, DocXTableTc tableTc) {
        if (tc.getTcPr() != null) {
            if (tc.getTcPr().getHMerge() != null)
                tableTc.setHMerge(Integer.parseInt(tc.getTcPr().getHMerge().getVal()));
            else if (tc.getTcPr().getGridSpan() != null && tableTc.getHMerge() != null)
                tableTc.setHMerge(tc.getTcPr().getGridSpan().getVal().intValue());

            if (tc.getTcPr().getVMerge() != null) {
                String value = tc.getTcPr().getVMerge().getVal();
                // A vMerge element without a value marks a continuation of the merged cell above,
                // so an empty value is stored as "continue".
                tableTc.setVMerge(ObjectUtils.isEmpty(value) ? "continue" : value);
            }
        }
    }

    /**
     * Adds one piece of cell content to tableTc: paragraphs through handleParagraph, nested ones
     * included, and wrapped tables as nested DocXWordTable elements built recursively by
     * handleTable. Other content is ignored.
     */
    private void handleColumn(Analysis analysis, Object op, DocXTableTc tableTc, Map<String, Style> keyToStyle, WordprocessingMLPackage mlPackage) {
        if (op instanceof P) {
            List<DocXWordParagraph> paragraphs = handleParagraph(analysis, op, keyToStyle, mlPackage);
            paragraphs.forEach(wordParagraph -> {
                // Keeps paragraphs that have text, and also empty ones that carry a list number.
                if (!ObjectUtils.isEmpty(wordParagraph.getParagraph()) || (ObjectUtils.isEmpty(wordParagraph.getParagraph()) && Objects.nonNull(wordParagraph.getNumber()))) {
                    tableTc.addElement(wordParagraph);
                }
            });
        } else if (op instanceof JAXBElement && ((JAXBElement) op).getValue() instanceof Tbl) {
            DocXWordTable nestedWordTable = handleTable(analysis, op, keyToStyle, mlPackage);
            tableTc.addElement(nestedWordTable);
        }
    }

    /**
     * Turns each cell found under the row into a DocXTableTc. The search passes false, so it
     * reaches every level but does not look inside a found Tc; tables nested in a cell are reached
     * through handleColumn instead.
     */
    private void handleRow(Analysis analysis, DocXWordTable wordTable, Tr tr, Map<String, Style> keyToStyle, WordprocessingMLPackage mlPackage) {
        // Starts at -1 and advances each time a cell's parent differs from the previous cell's, so
        // the first parent gives 0 and cells sharing one parent share an index. The counter is
        // local, so it restarts for every row.
        int rowIndex = -1;
        Object currentTr = null;

        for (Object column : tr.getContent()) {
            List<Tc> tcList = getAllElementFromObject(false, column, Tc.class);

            for (Tc tc : tcList) {
                if (currentTr != tc.getParent()) {
                    currentTr = tc.getParent();
                    rowIndex += 1;
                }

                DocXTableTc tableTc = new DocXTableTc();
                tableTc.setRowIndex(rowIndex);

                handleTableCellSplits(tc, tableTc);

                for (Object op : tc.getContent()) {
                    handleColumn(analysis, op, tableTc, keyToStyle, mlPackage);
                }

                wordTable.addCell(tableTc);
            }
        }
    }

    /**
     * child must wrap a Tbl. The table's own index is fixed at 0. Only direct Tr children are
     * read, and the paragraph index advances once after each row, so later paragraph indexes also
     * count table rows.
     */
    private DocXWordTable handleTable(Analysis analysis, Object child, Map<String, Style> keyToStyle, WordprocessingMLPackage mlPackage) {
        Tbl tbl = getJAXBObject(child, Tbl.class);
        DocXWordTable wordTable = new DocXWordTable(0L);

        for (Object row : tbl.getContent()) {
            if (row instanceof Tr) {
                var tr = (Tr) row;
                handleRow(analysis, wordTable, tr, keyToStyle, mlPackage);
                analysis.nextWordXParagraphIndex();
            }
        }

        return wordTable;
    }

    /**
     * Feeds one cell element to the analyser: paragraph text with its index, or a nested table
     * recursively. InterruptLongJobException is rethrown to stop the whole job; any other failure
     * is logged at trace level and skips only this element.
     */
    private void analyseTableCell(Analyser analyser, DocXWordElement element) throws InterruptLongJobException {
        try {
            if (element instanceof DocXWordParagraph) {
                DocXWordParagraph p = (DocXWordParagraph) element;
                analyser.prepareText(p.getParagraph(), p.getIndex());

            } else if (element instanceof DocXWordTable) {
                DocXWordTable t = (DocXWordTable) element;
                analyseTable(analyser, t);
            }
        } catch (InterruptLongJobException e) {
            throw e;
        } catch (Exception e) {
            log.trace("Problem scanning paragraph element: {}", element, e);
        }
    }

    private void analyseTableEntry(Analyser analyser, List<DocXTableTc> cells)
            throws InterruptLongJobException {
        for (DocXTableTc cell : cells) {
            for (DocXWordElement element : cell.getElements()) {
                if (Objects.nonNull(element))
                    analyseTableCell(analyser, element);
            }
        }
    }

    /**
     * groupingBy promises no order for its map, so group order need not follow the table; within a
     * group, cells keep their deque order.
     */
    private void analyseTable(Analyser analyser, DocXWordTable table) throws InterruptLongJobException {
        Map<Integer, List<DocXTableTc>> cellsByRow = table.getCells().stream()
                .collect(Collectors.groupingBy(DocXTableTc::getRowIndex));

        for (var entry : cellsByRow.entrySet()) {
            analyseTableEntry(analyser, entry.getValue());
        }
    }

    /**
     * Finds paragraphs nested in p, not traversing AlternateContent.Choice, which matches
     * getChildren reading only the Fallback. Each result is handled by handleParagraph and
     * appended ahead of p's own entry.
     */
    private void collectNestedParagraphsFrom(P p, List<DocXWordParagraph> paragraphs, Analysis analysis, Map<String, Style> keyToStyle, WordprocessingMLPackage mlPackage) {
        var conditionalClassFinder = new DocXConditionalClassFinder(P.class);
        conditionalClassFinder.addTypeNotTraversed(AlternateContent.Choice.class);
        TraversalUtil.visit(p, conditionalClassFinder);

        if (conditionalClassFinder.results != null) {
            conditionalClassFinder.results.forEach(o -> {
                paragraphs.addAll(handleParagraph(analysis, o, keyToStyle, mlPackage));
            });
        }
    }

    /**
     * Hidden means the paragraph-mark run properties carry a vanish element; its presence alone
     * counts, whatever its value.
     */
    private boolean isParagraphHiddenCheck(PPr pPr) {
        if (pPr.getRPr() != null) {
            return pPr.getRPr().getVanish() != null;
        }

        return false;
    }

    /**
     * A style id that is missing from the map also gives null.
     */
    private Style getParagraphStyle(PPr pPr, Map<String, Style> keyToStyle) {
        if (pPr.getPStyle() != null) {
            return keyToStyle.get(pPr.getPStyle().getVal());
        }

        return null;
    }

    /**
     * Heading level is the outline level plus one, so outlineLvl 0 gives 1, and a style without an
     * outline level gives 0. Only the style and its direct basedOn parent are consulted.
     */
    private BigInteger getParagraphHeadingLevel(Style style, Map<String, Style> keyToStyle) {
        BigInteger headingLevel = BigInteger.ZERO;
        PPrBase.OutlineLvl outlineLvl = null;

        if (style.getPPr() != null)
            outlineLvl = style.getPPr().getOutlineLvl();

        if (outlineLvl == null) {
            // Assume we never go more than one deep
            if (style.getBasedOn() != null) {
                // Requires the basedOn id to be present in keyToStyle, since parentStyle is used
                // directly.
                Style parentStyle = keyToStyle.get(style.getBasedOn().getVal());

                if (parentStyle.getPPr() != null)
                    outlineLvl = parentStyle.getPPr().getOutlineLvl();
            }
        }

        if (outlineLvl != null)
            headingLevel = outlineLvl.getVal().add(BigInteger.ONE);

        return headingLevel;
    }

    /**
     * For a visible paragraph with a level above 0, the heading is the paragraph text. A hidden
     * paragraph gets an empty heading but keeps the level read from its style.
     */
    private void getParagraphAttributes(P p, DocXWordParagraph paragraph, String text, Map<String, Style> keyToStyle) {
        PPr pPr = p.getPPr();

        BigInteger headingLevel = BigInteger.ZERO;
        boolean isParagraphHidden = false;

        String heading = "";

        if (pPr != null) {
            isParagraphHidden = isParagraphHiddenCheck(pPr);

            Style style = getParagraphStyle(pPr, keyToStyle);

            if (style != null) {
                headingLevel = getParagraphHeadingLevel(style, keyToStyle);
            }
        }

        if (!isParagraphHidden) {
            heading = headingLevel.compareTo(BigInteger.ZERO) > 0 ? text : "";

            // If the heading level is > 0 but hasn't been extracted, it's not really a Heading at all
            if (headingLevel.intValueExact() > 0 && heading.trim().equals("")) {
                headingLevel = BigInteger.ZERO;
            }
        }

        paragraph.setHeading(heading);
        paragraph.setHeadingLevel(headingLevel.intValue());
        paragraph.setHidden(isParagraphHidden);
    }

    /**
     * Turns one P into a list: nested paragraphs first, then p itself if its text is not empty.
     * The Analysis element set makes a second call for the same P return an empty list, so a
     * paragraph reached from both the body and a nested search is analysed once.
     */
    private List<DocXWordParagraph> handleParagraph(Analysis analysis, Object child, Map<String, Style> keyToStyle, WordprocessingMLPackage mlPackage) {
        P p = (P) child;
        List<DocXWordParagraph> paragraphs = new ArrayList<>();
        HashSet<Object> elements = analysis.getElements();

        if (elements.contains(p))
            return paragraphs;

        // Remember the paragraph so it is only handled once
        elements.add(p);

        // p is recorded before the nested search, so if the finder returns p itself, the recursive
        // call stops at once.
        collectNestedParagraphsFrom(p, paragraphs, analysis, keyToStyle, mlPackage);

        String text = getText(p);
        DocXWordNumber number = getWordNumber(mlPackage, p);
        // The index is taken after nested paragraphs took theirs, and even when the text turns out
        // empty, so an empty paragraph still uses up an index; a paragraph holding one text-box
        // paragraph gets the later index of the two.
        Long ndx = analysis.nextWordXParagraphIndex();

        // Paragraphs without text aren't analysed
        if (ObjectUtils.isEmpty(text)) {
            return paragraphs;
        }

        var paragraph = new DocXWordParagraph();
        paragraph.setParagraph(text);
        paragraph.setIndex(ndx);
        paragraph.setNumber(number);
        paragraphs.add(paragraph);

        getParagraphAttributes(p, paragraph, text, keyToStyle);

        return paragraphs;
    }

    /**
     * putIfAbsent keeps the first style seen for an id. Paragraphs and wrapped tables are handled
     * directly; any other body element, such as a content control, is searched for P and Tbl
     * descendants, skipping nested objects of its own class.
     */
    private List<DocXWordElement> getWordElementsFromMLPackage(
            Analysis analysis,
            WordprocessingMLPackage mlPackage, List<Object> bodyChildren) throws Docx4JException {
        Styles styles = mlPackage.getMainDocumentPart().getStyleDefinitionsPart().getContents();
        Map<String, Style> keyToStyle = new HashMap<>();
        styles.getStyle().forEach(style -> keyToStyle.putIfAbsent(style.getStyleId(), style));
        List<DocXWordElement> elementsToAnalyse = new ArrayList<>();

        for (Object child : bodyChildren) {
            if (child instanceof P) {
                List<DocXWordParagraph> paragraphs = handleParagraph(analysis, child, keyToStyle, mlPackage);
                paragraphs.forEach(wordParagraph -> {
                    if (!ObjectUtils.isEmpty(wordParagraph.getParagraph())) {
                        elementsToAnalyse.add(wordParagraph);
                    }
                });
            } else if (child instanceof JAXBElement && ((JAXBElement) child).getValue() instanceof Tbl) {
                DocXWordTable wordTable = handleTable(analysis, child, keyToStyle, mlPackage);
                elementsToAnalyse.add(wordTable);
            } else {
                searchNestedElementsToAnalyse(analysis, mlPackage, keyToStyle, elementsToAnalyse, child, P.class, Tbl.class);
            }
        }

        return elementsToAnalyse;
    }

    /**
     * Paragraphs go through addParagraphToAnalyse and JAXBElement-wrapped tables through
     * handleTable; anything else is ignored.
     */
    private <T> void searchNestedElementsToAnalyseFromArray(
            Analysis analysis,
            WordprocessingMLPackage mlPackage,
            Map<String, Style> keyToStyle,
            List<DocXWordElement> elementsToAnalyse,
            List<T> nestedChildren) {
        for (T nestedChild : nestedChildren) {
            if (nestedChild instanceof P) {
                addParagraphToAnalyse(analysis, mlPackage, keyToStyle, elementsToAnalyse, nestedChild);
            } else if (nestedChild instanceof JAXBElement && ((JAXBElement) nestedChild).getValue() instanceof Tbl) {
                elementsToAnalyse.add(handleTable(analysis, nestedChild, keyToStyle, mlPackage));
            }
        }
    }


    /**
     * Uses child as both the start and the root of the search, then hands any results on;
     * handleParagraph's seen set drops paragraphs already produced.
     */
    private void searchNestedElementsToAnalyse(
            Analysis analysis,
            WordprocessingMLPackage mlPackage,
            Map<String, Style> keyToStyle, List<DocXWordElement> elementsToAnalyse, Object child,
            Class... toSearch) {
        var nestedChildren = getElementsSkipNestedRoot(child, child, toSearch);

        if (!nestedChildren.isEmpty()) {
            searchNestedElementsToAnalyseFromArray(
                    analysis,
                    mlPackage,
                    keyToStyle,
                    elementsToAnalyse,
                    nestedChildren);
        }
    }

    /**
     * Only paragraphs with text are added; empty list-numbered ones are dropped here, unlike in
     * table cells.
     */
    private void addParagraphToAnalyse(Analysis analysis, WordprocessingMLPackage mlPackage, Map<String, Style> keyToStyle, List<DocXWordElement> elementsToAnalyse, Object child) {
        List<DocXWordParagraph> paragraphs = handleParagraph(analysis, child, keyToStyle, mlPackage);
        paragraphs.forEach(wordParagraph -> {
            if (!ObjectUtils.isEmpty(wordParagraph.getParagraph())) {
                elementsToAnalyse.add(wordParagraph);
            }
        });
    }

    /**
     * Loads the .docx and collects elements from the whole body before any analysis. Load and
     * collection errors propagate to the caller. During analysis InterruptLongJobException is
     * rethrown, and any other exception is logged at trace level and skips only that element.
     */
    public void scanDocument(Analyser analyser, byte[] data) throws IOException, Docx4JException, InterruptLongJobException {
        Analysis analysis = analyser.getAnalysis();
        WordprocessingMLPackage wordMLPackage = Docx4J.load(new ByteArrayInputStream(data));
        List<Object> bodyChildren = wordMLPackage.getMainDocumentPart().getContent();
        List<DocXWordElement> elementsToAnalyse = getWordElementsFromMLPackage(analysis, wordMLPackage, bodyChildren);

        for (DocXWordElement wordElement : elementsToAnalyse) {
            try {
                if (wordElement instanceof DocXWordParagraph) {
                    var p = (DocXWordParagraph) wordElement;
                    analyser.prepareText(p.getParagraph(), p.getIndex());
                } else if (wordElement instanceof DocXWordTable) {
                    var table = (DocXWordTable) wordElement;
                    analyseTable(analyser, table);
                }
            } catch (InterruptLongJobException e) {
                throw e;
            } catch (Exception e) {
                log.trace("Problem scanning paragraph: ", e);
            }
        }
    }

    /**
     * Returns the content list of container types that the searches descend into, or null for
     * anything else, which ends a branch. For AlternateContent only the Fallback content is read,
     * and text boxes and content controls are followed only when their content is present.
     */
    private List<?> getChildren(Object obj) {
        List<?> children = null;

        if (obj instanceof ContentAccessor) {
            children = ((ContentAccessor) obj).getContent();

        } else if (obj instanceof AlternateContent) {
            children = ((AlternateContent) obj).getFallback().getAny();

        } else if (obj instanceof Pict) {
            children = ((Pict) obj).getAnyAndAny();

        } else if (obj instanceof VmlShapeElements) {
            children = ((VmlShapeElements) obj).getEGShapeElements();

        } else if (obj instanceof CTTextbox && ((CTTextbox) obj).getTxbxContent() != null) {
            children = ((CTTextbox) obj).getTxbxContent().getContent();

        } else if (obj instanceof SdtElement && ((SdtElement) obj).getSdtContent() != null) {
            children = ((SdtElement) obj).getSdtContent().getContent();

        } else if (obj instanceof RunIns) {
            children = ((RunIns) obj).getCustomXmlOrSmartTagOrSdt();

        } else if (obj instanceof RunDel) {
            children = ((RunDel) obj).getCustomXmlOrSmartTagOrSdt();

        }
        return children;
    }
}
