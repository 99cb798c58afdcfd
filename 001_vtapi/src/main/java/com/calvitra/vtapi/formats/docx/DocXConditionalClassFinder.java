package com.calvitra.vtapi.formats.docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.docx4j.finders.ClassFinder;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * ClassFinder with extra conditions on which nodes are traversed and which matches are kept.
 */
public class DocXConditionalClassFinder extends ClassFinder {

    private final List<Predicate<Object>> traversalConditions = new ArrayList<>();
    private final List<Predicate<Object>> finalConditions = new ArrayList<>();

    public DocXConditionalClassFinder(Class<?> typeToFind) {
        super(typeToFind);
    }

    /**
     * Tell us what type would you like to have ignored
     *
     * @param typeToAvoid the type to avoid traversal of
     */
    public void addTypeNotTraversed(final Class<?> typeToAvoid) {
        // Exact class comparison: subclasses of typeToAvoid are still traversed.
        traversalConditions.add(o -> !o.getClass().equals(typeToAvoid));
    }

    /**
     * Tell us what type would you like to have ignored
     *
     * @param typeToAvoid the type to avoid traversal of
     */
    public void addTypesNotTraversed(Class<?>... typeToAvoid) {
        for (Class<?> aClass : typeToAvoid) {
            addTypeNotTraversed(aClass);
        }
    }

    @Override
    public boolean shouldTraverse(Object o) {
        // With no conditions added, allMatch is true and every node is traversed.
        return traversalConditions.stream().allMatch(predicate -> predicate.test(o));
    }

    /**
     * For example, to only get direct children in a TableCell
     */
    public void onlyDirectChildrenOf(Object parent) {
        // A null parent adds no condition.
        if (parent == null) {
            return;
        }
        finalConditions.add(o -> o instanceof Child && parent.equals(((Child) o).getParent()));
    }

    @Override
    public List<Object> apply(Object o) {
        // Exact class comparison, so subclasses of typeToFind are never collected.
        if (o.getClass().equals(typeToFind) && finalConditions.stream().allMatch(finalCondition -> finalCondition
                .test(o))) {
            results.add(o);
        }

        // Matches accumulate only in the inherited results list. The returned list is always
        // empty.
        return Collections.emptyList();
    }

}
