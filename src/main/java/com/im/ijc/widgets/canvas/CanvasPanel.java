/*
 * Swing panel that paints its normal background first and only then passes the Graphics to the
 * registered CanvasPaintAdapter, skipping that step while none is registered.
 */
package com.im.ijc.widgets.canvas;

import java.awt.Graphics;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class CanvasPanel extends JPanel {

    private CanvasPaintAdapter adapter;

    public void registerAdapter(CanvasPaintAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if(adapter != null) {
            adapter.callOnPaintComponent(g);
        }
    }
}
