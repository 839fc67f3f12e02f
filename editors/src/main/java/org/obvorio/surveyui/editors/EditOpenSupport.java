/*
 * Builds the editor window for one node from the view and window descriptions registered in the
 * global Lookup. createCloneableTopComponent makes a fresh ViewDesc of each registered class and
 * binds it to the node. It keeps those that accept the node's class and joins them into one
 * multi-view window. createTopComponent instead returns the first registered TcDesc that accepts
 * the node, and that TcDesc is itself a TopComponent. The Env tracks modification with a plain
 * flag and leads back to a support through a static field that each new support overwrites.
 */
package org.obvorio.surveyui.editors;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

/**
 *
 * Support for the top component used to edit Node data.
 *
 *
 */
public class EditOpenSupport extends CloneableOpenSupport
{
    private Node node;
    /**
     * Set by every constructor call, so the Env returns the most recently created support, not
     * necessarily the one it was built with.
     */
    private static EditOpenSupport instance;

    EditOpenSupport(Node node)
    {
        super(new EditOpenSupportEnv());
        this.node = node;
        instance = this;
    }

    @Override
    protected CloneableTopComponent createCloneableTopComponent()
    {
        // The TreeMap holds the chosen views sorted by key; two views with the same key leave only
        // the one put last.
        TreeMap<String, ViewDesc> all = new TreeMap<String, ViewDesc>();
        DecimalFormat df = new DecimalFormat("000");
        // Import descs
        Collection<? extends ViewDesc> col = Lookup.getDefault().lookupAll(ViewDesc.class);
        Iterator<? extends ViewDesc> it = col.iterator();
        while (it.hasNext())
        {
            ViewDesc desc = it.next();
            // use a fresh instance for this node
            try
            {
                // A new instance per window keeps the looked-up instance as a template, so binding
                // it to this node does not touch the descriptors of other windows.
                desc = desc.getClass().newInstance();
            }
            catch (InstantiationException ex)
            {
                Exceptions.printStackTrace(ex);
            }
            catch (IllegalAccessException ex)
            {
                Exceptions.printStackTrace(ex);
            }
            desc.setNode(node);
            if (desc.acceptsType(node.getClass()))
            {
                // The order is zero-padded to three digits so that tabs sort by order first and
                // then by ID. For example, order 0 with ID EditDataLoop1 gives the key
                // 000EditDataLoop1, which sorts ahead of keys starting with 001.
                String key = df.format(desc.getOrder()) + desc.preferredID();
                all.put(key, desc);
            }
        }
        ViewDesc[] descs = all.values().toArray(new ViewDesc[0]);
        // The first tab in key order, the one with the lowest order value, is the one shown when
        // the window opens.
        return MultiViewFactory.createCloneableMultiView(descs, descs[0]);
    }

    protected TopComponent createTopComponent()
    {
        // Import descs
        Collection<? extends TcDesc> col = Lookup.getDefault().lookupAll(TcDesc.class);
        Iterator<? extends TcDesc> it = col.iterator();
        TopComponent tc = null;
        while (it.hasNext())
        {
            TcDesc desc = it.next();
            // use a fresh instance for this node
            try
            {
                desc = desc.getClass().newInstance();
            }
            catch (InstantiationException ex)
            {
                Exceptions.printStackTrace(ex);
            }
            catch (IllegalAccessException ex)
            {
                Exceptions.printStackTrace(ex);
            }
            // Unlike the views, each descriptor is tested before setNode is called. The loop stops
            // at the first match, so later matching descriptors are never used.
            if (desc.acceptsType(node.getClass()))
            {
                desc.setNode(node);
                tc = (TopComponent)desc;
                break;
            }
        }
        // Null when no registered TcDesc accepts the node's class.
        return tc;
    }

    @Override
    protected String messageOpening()
    {
        return null;
    }

    @Override
    protected String messageOpened()
    {
        return null;
    }

    private static final class EditOpenSupportEnv implements CloneableOpenSupport.Env
    {
        boolean modified;

        EditOpenSupportEnv()
        {
        }

        public void addPropertyChangeListener(PropertyChangeListener l)
        {
        }

        public void removePropertyChangeListener(PropertyChangeListener l)
        {
        }

        public void addVetoableChangeListener(VetoableChangeListener l)
        {
        }

        public void removeVetoableChangeListener(VetoableChangeListener l)
        {
        }

        public boolean isValid()
        {
            return true;
        }

        public boolean isModified()
        {
            return modified;
        }

        public void markModified() throws IOException
        {
            modified = true;
        }

        public void unmarkModified()
        {
            modified = false;
        }

        public CloneableOpenSupport findCloneableOpenSupport()
        {
            return instance;
        }
    }
}
