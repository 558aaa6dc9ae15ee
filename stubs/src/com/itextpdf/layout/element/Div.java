// Stand-in for iText's com.itextpdf.layout.element.Div (iText can't be had): a box of stacked block elements.
package com.itextpdf.layout.element;

public class Div extends BlockElement<Div> {

    public Div add(BlockElement<?> element) {
        children.add(element);
        return this;
    }
}
