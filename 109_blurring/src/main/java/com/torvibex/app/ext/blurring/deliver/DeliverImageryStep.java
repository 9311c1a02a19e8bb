package com.torvibex.app.ext.blurring.deliver;

import com.torvibex.app.ext.blurring.BlurringExtension;
import com.torvibex.app.ext.blurring.control.ControlCenter;
import com.torvibex.app.ext.blurring.manager.PropertiesManager;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurZone;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseZone;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * The deliver step of the blurring panel: writes blurred and erased copies of the images of the
 * current photo viewers, or of all images of the project, into the folder
 * {@value BlurringExtension#FOLDER_ORIGINAL_BLURRED} beside each image, in the chosen format.
 */
public final class DeliverImageryStep implements ActionListener {

    /** Pixel block of a blur factor of 1 */
    private static final int BLOCK_PIXELS = 1;

    private final ControlCenter controlCenter;
    private final JPanel panel;
    private final JRadioButton currentRadio;
    private final JRadioButton allRadio;
    private final JComboBox<String> formatCombo;
    private final JProgressBar progressBar;
    private final JLabel countLabel;
    private final JButton deliverButton;
    private Project project;
    private volatile boolean busy;

    /**
     * Constructor.
     *
     * @param controlCenter the control center
     */
    public DeliverImageryStep(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
        currentRadio = new JRadioButton(Settings.getLanguage("blurring.deliver.current", "Current image(s)"), true);
        allRadio = new JRadioButton(Settings.getLanguage("blurring.deliver.all", "All images"));
        ButtonGroup group = new ButtonGroup();
        group.add(currentRadio);
        group.add(allRadio);
        currentRadio.addActionListener(this);
        allRadio.addActionListener(this);
        formatCombo = new JComboBox<String>();
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        countLabel = new JLabel();
        deliverButton = new JButton(Settings.getLanguage("blurring.deliver.button", "Deliver"));
        deliverButton.addActionListener(this);
        panel = new JPanel(new GridLayout(0, 1, 2, 2));
        panel.setOpaque(false);
        panel.add(currentRadio);
        panel.add(allRadio);
        panel.add(formatCombo);
        panel.add(countLabel);
        panel.add(progressBar);
        panel.add(deliverButton);
    }

    /** @return the panel */
    public JPanel getPanel() {
        return panel;
    }

    /** @return true while delivering */
    public boolean busy() {
        return busy;
    }

    /** @return true when the images of the current photo viewers are delivered */
    public boolean isCurrentImage() {
        return currentRadio.isSelected();
    }

    /** @param project the project whose images are delivered, or null */
    public void setComponents(Project project) {
        this.project = project;
    }

    /** Fill the target formats with those the image writers know, JPEG first. */
    public void updateTargetFormatOptions() {
        Object selected = formatCombo.getSelectedItem();
        formatCombo.removeAllItems();
        for (String format : new String[] {"jpg", "png", "tif", "bmp"}) {
            if (ImageIO.getImageWritersBySuffix(format).hasNext()) {
                formatCombo.addItem(format);
            }
        }
        if (selected != null) {
            formatCombo.setSelectedItem(selected);
        }
    }

    /** @return the chosen target format */
    public String getTargetFormat() {
        Object selected = formatCombo.getSelectedItem();
        return selected == null ? "png" : selected.toString();
    }

    /** Refresh the panel after its labels changed. */
    public void setDeliverPanel() {
        panel.revalidate();
        panel.repaint();
    }

    /** Enable the components: only with a project and while not busy. */
    public void setEnabled() {
        boolean enabled = !busy && controlCenter.getBlurringExtension().getProject() != null;
        currentRadio.setEnabled(enabled);
        allRadio.setEnabled(enabled);
        formatCombo.setEnabled(enabled);
        deliverButton.setEnabled(enabled);
    }

    /** @param numberOfFiles the number of images to deliver */
    public void setLabelProgressbar(int numberOfFiles) {
        countLabel.setText(Settings.getLanguage("blurring.deliver.count", "Images") + " : " + numberOfFiles);
        progressBar.setMaximum(Math.max(1, numberOfFiles));
        progressBar.setValue(0);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == deliverButton) {
            final ArrayList<String> images = collectImages();
            busy = true;
            controlCenter.enabledComponents();
            progressBar.setMaximum(Math.max(1, images.size()));
            final String format = getTargetFormat();
            final PropertiesManager properties = new PropertiesManager(controlCenter.getDesktop().getPreferenceManager(), null);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < images.size(); i++) {
                            deliver(images.get(i), format, BlurringExtension.FOLDER_ORIGINAL_BLURRED, properties.getBlurFactor(),
                                    properties.getEraseColorAboveHorizon(), properties.getEraseColorBelowHorizon());
                            final int done = i + 1;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressBar.setValue(done);
                                }
                            });
                        }
                    } finally {
                        busy = false;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                controlCenter.enabledComponents();
                            }
                        });
                    }
                }
            }, "Blurring deliver").start();
        } else {
            controlCenter.setLabelsDelivery();
        }
    }

    /* The images to deliver: of the blur viewers, or of the whole project. */
    private ArrayList<String> collectImages() {
        ArrayList<String> images = new ArrayList<String>();
        if (isCurrentImage()) {
            for (BlurViewer blurViewer : controlCenter.getBlurringManager().getBlurViewers()) {
                if (blurViewer.getImagePath() != null) {
                    images.add(blurViewer.getImagePath());
                }
            }
        } else if (project != null) {
            /* Every image file of the image directories of the project. */
            File[] directories = ImageDirManager.getImageSubDirectoriesFast(project);
            if (directories != null) {
                for (File directory : directories) {
                    File[] files = directory.listFiles();
                    if (files == null) {
                        continue;
                    }
                    Arrays.sort(files);
                    for (File file : files) {
                        String name = file.getName().toLowerCase();
                        if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".tif"))) {
                            images.add(file.getPath());
                        }
                    }
                }
            }
            Message.print("DeliverImageryStep", "Project images : " + images.size());
        }
        return images;
    }

    /**
     * Write the blurred and erased copy of an image: the blur zones are pixelated in blocks of
     * the blur factor, the erase zones filled with the erase color of their half (above or below
     * the horizon, the middle row).
     *
     * @param imagePath  the image
     * @param format     target format (file suffix)
     * @param folderName folder beside the image that takes the copy
     * @param blurFactor blur factor (block size in pixels)
     * @param above      erase color above the horizon
     * @param below      erase color below the horizon
     * @return the written file, or null on error
     */
    public static File deliver(String imagePath, String format, String folderName, int blurFactor, Color above, Color below) {
        try {
            File source = new File(imagePath);
            BufferedImage read = ImageIO.read(source);
            if (read == null) {
                Message.printError("DeliverImageryStep", "Can't read image " + imagePath);
                return null;
            }
            BufferedImage image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            image.getGraphics().drawImage(read, 0, 0, null);
            int block = Math.max(1, blurFactor * BLOCK_PIXELS);
            BlurManager.BlurType[] blurTypes = BlurManager.getBlurTypes(imagePath);
            if (blurTypes != null) {
                for (BlurManager.BlurType type : blurTypes) {
                    for (BlurZone zone : type.getZones(imagePath)) {
                        pixelate(image, zone.getRectangle(), block);
                    }
                }
            }
            EraseManager.EraseType[] eraseTypes = EraseManager.getEraseTypes(imagePath);
            if (eraseTypes != null) {
                int horizon = image.getHeight() / 2;
                for (EraseManager.EraseType type : eraseTypes) {
                    for (EraseZone zone : type.getZones(imagePath)) {
                        Rectangle r = zone.getRectangle().intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
                        for (int y = r.y; y < r.y + r.height; y++) {
                            int rgb = (y < horizon ? above : below).getRGB();
                            for (int x = r.x; x < r.x + r.width; x++) {
                                image.setRGB(x, y, rgb);
                            }
                        }
                    }
                }
            }
            File folder = new File(source.getParentFile(), folderName);
            folder.mkdirs();
            String name = source.getName();
            int dot = name.lastIndexOf('.');
            File target = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + "." + format);
            if (!ImageIO.write(image, format, target)) {
                Message.printError("DeliverImageryStep", "No writer for format " + format);
                return null;
            }
            Message.print("DeliverImageryStep", "Delivered " + target);
            return target;
        } catch (Exception e) {
            Message.printError("DeliverImageryStep", e, "Error while deliver " + imagePath);
            return null;
        }
    }

    /* Each block of the rectangle takes the mean color of its pixels. */
    private static void pixelate(BufferedImage image, Rectangle zone, int block) {
        Rectangle r = zone.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        for (int by = r.y; by < r.y + r.height; by += block) {
            for (int bx = r.x; bx < r.x + r.width; bx += block) {
                int ex = Math.min(r.x + r.width, bx + block), ey = Math.min(r.y + r.height, by + block);
                long red = 0, green = 0, blue = 0;
                int n = (ex - bx) * (ey - by);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int p = image.getRGB(x, y);
                        red += (p >> 16) & 0xFF;
                        green += (p >> 8) & 0xFF;
                        blue += p & 0xFF;
                    }
                }
                int mean = (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        image.setRGB(x, y, mean);
                    }
                }
            }
        }
    }
}
