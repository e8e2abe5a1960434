/*
 * Shows an undecorated, centred splash window that paints a status line and, when the percentage
 * is above zero, a progress bar under it. All display state lives in static fields, so the
 * setProgress overloads only change those fields and trigger a repaint. A zero percentage shrinks
 * the window to 40 pixels high with text only; any other value makes it 70 pixels high so the bar
 * fits. The painting code reads the same fields, which keeps the drawn frame and the window size
 * in step.
 */
package net.m98;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Gui extends JFrame {

    /**
     * Static, so every Gui instance shares this state even though the setters write through this.
     */
    private static int percents = 0;
    private static String text = "";
    private static JPanel panel;
    /**
     * Stays null until the first three-argument setProgress; the two-argument overload leaves it
     * unchanged, so an earlier colour stays in effect.
     */
    private static Color color;


    public Gui(){
        setUndecorated ( true );
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        setTitle("Запуск программы");
        Font font = Font.decode("Verdana" ).deriveFont ( 12 );
        this.panel = new JPanel()
        {
            @Override
            public void paintComponent(Graphics graphics) {
                panel.setLayout(new BorderLayout());
                Graphics2D g = (Graphics2D) graphics;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                g.setColor(Color.GRAY);
                // Frame height follows the same rule as setProgress(int): 40 pixels with no bar,
                // 70 with one.
                g.fillRect(0, 0, 300, percents == 0?40:70);
                g.setColor(Color.darkGray);
                g.fillRect(3, 3, 294, percents == 0?34:64);
                if(percents > 0) {
                    g.setColor(Color.WHITE);
                    g.fillRect(20, 40, 260, 20);
                    g.setColor(Color.GREEN);
                    // The 260-pixel track is scaled at 2.6 pixels per percent; for example 50
                    // percent fills 130 pixels.
                    g.fillRect(20, 40, (int) (percents == 0 ? 0 : 2.6 * percents), 20);
                }
                g.setFont (font);
                g.setColor ( Color.GREEN );
                if ( color != null )
                {
                    g.setColor ( color );
                }
                Rectangle2D r = g.getFontMetrics ().getStringBounds ( text, g );
                // Centres the text around x = 150, the middle of the 300-pixel panel, on a
                // baseline 24 pixels down.
                g.drawString ( text, 150 - (int) r.getWidth () / 2, 24 );
            }
        }
        ;
        panel.setPreferredSize(new Dimension(300, 70));
        add( panel, BorderLayout.CENTER );
        pack ();
        setLocationRelativeTo(null);
        validate();
        repaint();
        setVisible(true);
    }

    void setProgress(String text, int percents, Color color)
    {
        setProgress ( percents );
        this.color = color;
        this.text = text;
        panel.repaint ();
    }

    void setProgress(String text, int percents)
    {
        setProgress ( percents );
        this.text = text;
        panel.repaint ();
    }


    /**
     * Resizes the panel before pack so the window height matches whether a bar will be drawn, then
     * recentres the window because its height may have changed.
     */
    void setProgress(int percents)
    {
        this.percents=percents;
        if ( percents == 0 )
        {
            panel.setPreferredSize ( new Dimension ( 300, 40 ) );
            panel.setSize ( 300, 40 );
        }
        else
        {
            panel.setPreferredSize ( new Dimension ( 300, 70 ) );
            panel.setSize ( 300, 70 );
        }
        pack ();
        setLocationRelativeTo ( null );
        validate ();
        repaint ();
    }

    /**
     * Removes the components and disposes the window, releasing its native resources.
     */
    public void clear() {
        setVisible(true);
        removeAll();
        dispose();
    }
}
