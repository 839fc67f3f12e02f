/*
 * Leaf node for one map palette tool, whose lookup is its own content ahead of the supplied
 * lookup. It adds itself to that content so a lookup for MapPaletteNode returns it.
 */
package org.obvorio.surveyui.nodes;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

public class MapPaletteNode extends AbstractNode {

    private InstanceContent content;
    private String name;

    private MapPaletteNode(Lookup lookup, InstanceContent content) {
        super(Children.LEAF, new ProxyLookup(new Lookup[]{new AbstractLookup(content),
                    lookup}));
        this.content = content;
    }

    public MapPaletteNode(String name, Lookup lookup) {
        this(lookup, new InstanceContent());
        setName(name);
        // getName returns this field, so it keeps the constructor's name even if setName is called
        // later.
        this.name = name;
        content.add(this);
    }

    public String getName() {
        return name;
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps-palette-tools");
    }
}
