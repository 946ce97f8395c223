/*
 * Builds a three-column Swing panel that logs in to a remote XML-RPC server, lists and downloads
 * model versions, and uploads the selected areas of interest of the current map. init lays out the
 * left, middle and right columns, then starts a background thread that fills them, tries a saved
 * login and registers the panel on two event buses. After a login, uid, password and the models
 * client are shared by the later XML-RPC calls. The per-map selection lists in aoisHash feed both
 * the JSON file written by adaptJSON and the tag list sent by uploadModelXMLRPC. Model updates are
 * posted as events, and their progress is followed through system status events.
 */
package de.melsalor.aoi;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import de.melsalor.sidescan.imagegenerator.GlobalContext;
import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;
import de.melsalor.sidescan.imagegenerator.message.SystemControlResponse;
import de.melsalor.sidescan.imagegenerator.message.SystemStatusResponse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.json.simple.JSONObject;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.plugins.PluginUtils;
import pt.lsts.neptus.util.GuiUtils;

/**
 * Instances are created with a MigLayout, but init replaces it with a GridBagLayout. setParent
 * must be called before the select-all button is used, because that button's listener calls
 * parent.
 */
public class AOIUploadPanel extends JPanel {

	/**
	 * User id returned by the authenticate call. A value of 0 means not logged in; logout sets it
	 * back to 0, and setupLeftPanel keeps the upload button disabled while it is 0.
	 */
	private int uid = 0;
	private String username = "";
	/**
	 * Kept in memory because every execute_kw call on the object endpoint sends it together with
	 * uid.
	 */
	private String password = "";
	private HashMap<String, String> dbLogin = new HashMap<String, String>();

	private JPanel loginPanel = null;

	/**
	 * client and common_config are replaced on each login attempt. models is only set by a
	 * successful loginXMLRPC, so every download, upload or model-list call needs a completed login
	 * first.
	 */
	private XmlRpcClient client = new XmlRpcClient();
	private XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
	private XmlRpcClient models;

	private AOIMap selectedAOIMap = null;
	/**
	 * Set by makePanelImage and reset to null after each upload attempt. makeScreenshot only
	 * starts an upload while this is null.
	 */
	private File thumbnailFile = null;
	/**
	 * Written by adaptJSON and read by uploadModelXMLRPC, so adaptJSON must run before an upload.
	 */
	private File jsonUploadFile = null;
	/**
	 * Area name returned by adaptJSON. It is the row key under which the status table records
	 * Pending and then the final status.
	 */
	private String lastUploadedArea = "TMP AREA NAME";
	/**
	 * Relative base directory for thumbnails, resolved against the working directory.
	 * getThumbnailDirectory adds a yyyyMMdd subfolder to it.
	 */
	private String dirName = ".cache/aoi/";

	/**
	 * Supplied by setSelected. It is rendered into the upload thumbnail and passed on to the
	 * selection table.
	 */
	private JLayeredPane layeredPane;

	private JButton uploadButton = new JButton("Upload");
	private JButton selectAllButton = new JButton("Select all areas");
	
	/**
	 * Kept as fields so that a rebuild of the middle panel can remove the previous handlers before
	 * adding new ones to the reused buttons.
	 */
	private ActionListener uploadActionListener = null;
	private ActionListener selectAllActionListener = null;
	private ActionListener downloadActionListener = null;
	
	private JPanel leftPanel = new JPanel();
	private JPanel middlePanel = new JPanel();
	private JPanel rightPanel = new JPanel();
	
	private String topName = "Available model versions";
	private DefaultMutableTreeNode top = new DefaultMutableTreeNode(topName);
	private AOIEditorModelStatusPanel modelStatusPanel = null;
	/**
	 * Shows the model currently active on the vehicle. It is filled by getModelsXMLRPC and
	 * updateModelStatus.
	 */
	private JLabel actualModelLabel = new JLabel("");
	
	/**
	 * Selection of areas per map name. getSelectedArray reads it, and updateTable and clearTable
	 * write lists back into it.
	 */
	private HashMap<String, ArrayList<AOIJSONUtil.AOIJSONObj>> aoisHash = new HashMap<String, ArrayList<AOIJSONUtil.AOIJSONObj>>();

    /**
     * Compared with the active model name in updateModelStatus. While it stays empty, any
     * non-empty active model counts as different from it.
     */
    private String currentVersionInstalled = "";
	

	/**
	 * Only sets the layout; none of the child panels are built until init is called.
	 */
	public AOIUploadPanel(MigLayout layout) {
		super(layout);
	}

	
    /**
     * Clears all three columns and the panel itself first, so a repeated call does not add
     * duplicate children. Filling the columns is left to initWorker on a new thread, so init
     * returns before table, statusTable and modelStatusPanel exist.
     */
    public void init() {
    	leftPanel.removeAll();
    	middlePanel.removeAll();
    	rightPanel.removeAll();
    	this.removeAll();
    	
        //init windows
    	GridBagLayout layout = new GridBagLayout();
    	this.setLayout(layout );
        GridBagConstraints c = new GridBagConstraints();
        // fill BOTH with weighty 1 lets every column take the full height. The per-column weightx
        // values of 0.3, 0.4 and 0.3 split extra width in the ratio 3:4:3.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.3;
        this.add(leftPanel, c);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.4;
        this.add(middlePanel, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.3;
        this.add(rightPanel, c);

        this.setBackground(Color.white );
        this.repaint();
        
        leftPanel.setBackground(Color.white );
        middlePanel.setBackground(Color.white );
        rightPanel.setBackground(Color.white );
        
        // initWorker runs setupLeftPanel, which can make the saved-login network calls, so that
        // work runs off the caller's thread.
        Thread initThread = new Thread(initWorker);
        initThread.start();
    }
    
    /**
     * Builds the "Uploaded data" column around a new status table, so rows from an earlier init
     * are not carried over. The preferred height is copied from the left panel at call time, which
     * is 0 if it has not yet been laid out.
     */
    private void setupRightPanel() {
    	rightPanel.setLayout(new GridLayout(1, 1));
    	JPanel uploadedAOISPanel = new JPanel(new MigLayout("ins 20"));
    	uploadedAOISPanel.setPreferredSize(new Dimension(50, leftPanel.getHeight()));
    	uploadedAOISPanel.setBackground(Color.white );
    	statusTable = new AOIEditorUploadStatusPanel();
    	JLabel titleLabel = new JLabel("Uploaded data");
    	titleLabel.setFont(new Font("TimesRoman", Font.BOLD, 14));
    	titleLabel.setBackground(Color.lightGray);
    	uploadedAOISPanel.add(titleLabel, "wrap, center, w 80%, h 10%");
    	uploadedAOISPanel.add(statusTable, "wrap, growx, w 100%, h 80%");
    	rightPanel.add(uploadedAOISPanel);
    }

	private void setupMiddlePanel() {
		middlePanel.setLayout(new GridLayout(1, 1));
		middlePanel.addComponentListener(new ComponentListener() {
			
			@Override public void componentShown(ComponentEvent arg0) { }
			// A resize of the middle column also resizes the status table to the width of the
			// right column. The null checks cover the time before the init thread has created the
			// tables.
			@Override public void componentResized(ComponentEvent arg0) {
                if(table != null && middlePanel != null) {
                	table.setPreferredSize(middlePanel.getWidth(), table.getHeight());
                }
                if(statusTable != null && rightPanel != null) {
                	statusTable.setPreferredSize(rightPanel.getWidth(), statusTable.getHeight());
                }
			}
			@Override public void componentMoved(ComponentEvent arg0) { }
			@Override public void componentHidden(ComponentEvent arg0) { }
		});

    	JPanel aoisPanel = new JPanel(new MigLayout("ins 20"));
    	aoisPanel.setPreferredSize(new Dimension(50, leftPanel.getHeight()));
    	JLabel titleLabel = new JLabel("Selected Areas");
    	titleLabel.setFont(new Font("TimesRoman", Font.BOLD, 14));
    	// The table is recreated on each call. The buttons are reused fields, so their old
    	// listeners are removed first; otherwise one click would run every handler added by
    	// earlier inits.
    	table = new AOIEditorTablePanel(new MigLayout(), AOIEditorTablePanel.TableType.AOIS_UPLOAD);
    	if(uploadActionListener != null) uploadButton.removeActionListener(uploadActionListener);
    	if(selectAllActionListener != null) selectAllButton.removeActionListener(selectAllActionListener);
    	
    	aoisPanel.add(titleLabel, "wrap, w 100%, h 10%");
    	aoisPanel.add(table, "wrap, growx, w 100%, h 80%");
    	aoisPanel.add(selectAllButton, "wrap, center, w 30%, h 10%");
    	aoisPanel.add(uploadButton, "center, w 30%, h 10%");
    	// adaptJSON runs on the event thread: it writes the JSON file and returns the area name,
    	// which is logged as Pending. The worker thread then renders the thumbnail, uploads, and
    	// adds the final status under the same name.
    	uploadActionListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				lastUploadedArea = adaptJSON(selectedAOIMap);
				statusTable.addRow(lastUploadedArea, selectedAOIMap, AOIEditorUploadStatusPanel.STATUS.Pending);
				Runnable uploadWorker = () -> makeScreenshot(layeredPane);
				Thread uploadThread = new Thread(uploadWorker);
				uploadThread.start();
			}
		};
    	
    	// Chooses the direction from the button text. "Select all areas" means select everything
    	// and switch the label; any other text means deselect. The current selection is cleared
    	// first, and parent.selectAll is then told which way to go.
    	selectAllActionListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				String btntext = selectAllButton.getText();
				boolean selectAll = false;
				clearTable();
				if(btntext.compareTo("Select all areas") == 0) {
					selectAllButton.setText("Deselect all areas");
					selectAll = true;
				} else {
					selectAllButton.setText("Select all areas");
					selectAll = false;
				}
				parent.selectAll(selectAll);
			}
		};
		
    	uploadButton.addActionListener(uploadActionListener);
    	selectAllButton.addActionListener(selectAllActionListener);
    	middlePanel.add(aoisPanel);
	}
    
	
	/**
	 * Must be set before the select-all button is clicked.
	 */
	public void setParent(AOIEditorPanel parent) {
		this.parent = parent;
	}
	
    /**
     * Delegates to updateTable with selected set to false, which removes the entry and rebuilds
     * the table.
     */
    public void removeAOI(AOIJSONUtil.AOIJSONObj aoi) {
    	updateTable(false, aoi);
    }
    
    /**
     * Splits the current map's selection by type. Entries whose type is exactly "daoi" go into the
     * second list and all others into the first. The table then shows the resulting AOIMap against
     * the layered pane.
     */
    private void selectTable() {
    	
    	ArrayList<AOIJSONUtil.AOIJSONObj> aois =  new ArrayList<AOIJSONUtil.AOIJSONObj>();
    	ArrayList<AOIJSONUtil.AOIJSONObj> daois =  new ArrayList<AOIJSONUtil.AOIJSONObj>();
    	ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();

    	for(int i = 0; i < aoisToUpload.size(); i++) {
    		AOIJSONUtil.AOIJSONObj obj = aoisToUpload.get(i);
    		if(obj.type.compareTo("daoi") == 0) {
    			daois.add(obj);
    		} else {
    			aois.add(obj);
    		}
    	}
    	
    	AOIMap map = new AOIMap(aois, daois);
		if(table != null && map != null) {
		   table.setSelected(map, layeredPane);
		}
	}

    /**
     * Finds the first selected entry whose label equals the old label and overwrites its tag and
     * label. The new values are cast to String, so a non-String value throws ClassCastException.
     * When labels repeat, only the first match changes. The table is rebuilt afterwards.
     */
    public void updateTableValue(AOIJSONUtil.AOIJSONObj aoi, Object vTag, Object vLabel) {
    	ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();
    	for(int i = 0; i < aoisToUpload.size(); i++) {
    		AOIJSONUtil.AOIJSONObj obj = aoisToUpload.get(i);
    		if(obj.label.compareTo(aoi.label) == 0) {
    			obj.tag = (String)vTag;
    			obj.label = (String)vLabel;
    			break;
    		}
    	}
    	this.selectTable();
    }

  
    /**
     * Resets the select-all label and appends every selected entry to the table again. It returns
     * the list stored in aoisHash when one exists, so changes to the returned list change the
     * stored selection.
     */
    public ArrayList<AOIJSONUtil.AOIJSONObj> getSelectedAOIArray() {
    	selectAllButton.setText("Select all areas");
    	ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();
    	for(int i = 0; i < aoisToUpload.size(); i++) {
        		table.addRow(aoisToUpload.get(i));
    	}
    	return aoisToUpload;
    }
    
    /**
     * Also clears the current map's selection, so enabling or disabling the buttons discards the
     * chosen areas.
     */
    public void setEnableButtons(boolean enabled) {
    	selectAllButton.setEnabled(enabled);
    	uploadButton.setEnabled(enabled);
    	clearTable();
    }

    /**
     * Requires a selected map, because getName is called on it. Adding skips entries already
     * present by equals and appends only the new row. Removing rebuilds the whole table. The list
     * is always stored back under the map name, so a list freshly made by getSelectedArray is
     * kept.
     */
    public void updateTable(boolean selected, AOIJSONUtil.AOIJSONObj aoi) {
    	String mapName = selectedAOIMap.getName();

    	ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();
    	if(selected) {
    		if(!aoisToUpload.contains(aoi)) {
    			aoisToUpload.add(aoi);
    	        table.addRow(aoi);
    		}
    	} else {
    		aoisToUpload.remove(aoi);
    		selectTable();
    	}
    	aoisHash.put(mapName, aoisToUpload);
    }

    /**
     * Clears the stored list in place, so any holder of that list also sees it empty. It then
     * stores a new empty list under the current map name and rebuilds the table. With no selected
     * map, only the rebuild happens.
     */
    public void clearTable() {
    	ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();
		aoisToUpload.clear();
		aoisToUpload = new ArrayList<AOIJSONUtil.AOIJSONObj>();
		if(aoisHash != null && selectedAOIMap != null)
			aoisHash.put(selectedAOIMap.getName(), aoisToUpload);
		this.selectTable();
    }

    private JPasswordField passwordField;
    private JTextField loginField;
    /**
     * Created by setupMiddlePanel on the init thread and null until then, which is why callers
     * check it.
     */
    private AOIEditorTablePanel table = null;
    private AOIEditorUploadStatusPanel statusTable = null;
	private AOIEditorPanel parent = null;
    

    /**
     * Reuses an existing loginPanel, so it keeps its place in the left column. The upload button
     * stays disabled until a login succeeds.
     */
    private void panelBeforeLogin() {
    	
        if(loginPanel != null) {
        	loginPanel.removeAll();
        } else {
        	loginPanel = new JPanel(new MigLayout("ins 20"));	
        }
        if(uploadButton != null) {
            uploadButton.setEnabled(false);
        }
        loginPanel.setPreferredSize(new Dimension(50, 100));
        JLabel loginLabel = new JLabel("Username:");
        JLabel passwordLabel = new JLabel("Password:");
        
        final KeyListener keylistener = new java.awt.event.KeyListener() {
            @Override public void keyTyped(java.awt.event.KeyEvent e) { }
            @Override public void keyPressed(java.awt.event.KeyEvent e) { }
            @Override
            public void keyReleased(java.awt.event.KeyEvent e) {
                // Enter in either field does the same as the Login button. Focus first moves to
                // the panel, away from the fields.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    requestFocusInWindow();
                    loginBtnHandler();
                }
            }
         };
         
        loginField = new JTextField(25);
        passwordField = new JPasswordField(25);
        loginField.addKeyListener(keylistener);
        passwordField.addKeyListener(keylistener);
        JButton loginBtn = new JButton("Login");
        
        loginPanel.add(loginLabel);
        loginPanel.add(loginField, "wrap");
        loginPanel.add(passwordLabel);
        loginPanel.add(passwordField, "wrap");
        loginPanel.add(loginBtn, "wrap");
        
        loginPanel.setBackground(Color.white );
        
        loginBtn.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				loginBtnHandler();
			}
		});
        revalidate();
		repaint();
    }
    
    /**
     * An empty username is rejected without any network call; an empty password is accepted. The
     * login runs on its own thread so the network wait does not block the event thread, and the
     * progress window is hidden after it ends, whatever the result.
     */
    private void loginBtnHandler() {
		char[] passwordC = passwordField.getPassword();
		username = loginField.getText();
		password = String.valueOf(passwordC);
		if (username.compareTo("") != 0) {
			Runnable loginWorker = () -> {
				this.login();
				connectingProgressBar.hideProgress();
			};
			Thread loginThread = new Thread(loginWorker);
			loginThread.start();
		} else {
			GuiUtils.errorMessage(null, "Login", "Username can not be empty");
		}
    }

	/**
	 * Replaces the form's contents on the same loginPanel with welcome text, the current-model
	 * label and a logout button, and enables uploading. Logout only resets uid and rebuilds the
	 * form.
	 */
	private void panelAfterLogin() {
		connectingProgressBar.setText("Init login panel");
		if (loginPanel != null)
			loginPanel.removeAll();

		loginPanel.setLayout(new MigLayout("insets n 20px n 20px"));
		loginPanel.setPreferredSize(new Dimension(50, 100));

		JLabel welcomeLabel = new JLabel("Welcome to Seafloor Portal!");
		welcomeLabel.setFont(new Font("TimesRoman", Font.PLAIN, 18));
		loginPanel.add(welcomeLabel, "wrap, h 30%");
		JLabel updateLabel = new JLabel("You can download actual models.");
		updateLabel.setFont(new Font("TimesRoman", Font.PLAIN, 14));
		loginPanel.add(updateLabel, "wrap, h 20%");
		
		actualModelLabel.setFont(new Font("TimesRoman", Font.PLAIN, 12));
		actualModelLabel.setForeground(new Color(2, 152, 0));
		loginPanel.add(actualModelLabel, "wrap, h 20%");

		JButton logoutBtn = new JButton("Logout");
		loginPanel.add(logoutBtn);

		logoutBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				uid = 0;
				panelBeforeLogin();
			}
		});
		uploadButton.setEnabled(true);
		revalidate();
		repaint();
	}

	/**
	 * Downloads the selected model version's .pt and .swu files into the download directory, then
	 * offers to run the update. It returns silently when no version is selected.
	 */
	private class UpdateWorker extends Thread {
        @Override
        public void run() {
            try {
                String model_update = AOIEditorProperties.model_update;
                String model_version = modelStatusPanel.getModelSelected();
                if (model_version.compareTo("") == 0)
                    return;
                File model_swu_download_dir = AOIEditorProperties.model_swu_download_dir;
                // fileInDir rejects names that resolve outside the download directory. For
                // example, the version "../x" yields null and shows the error.
                File modelTarget = fileInDir(model_swu_download_dir, model_version + ".pt");
                File swuTarget = fileInDir(model_swu_download_dir, "model-update_" + model_version + ".swu");
                if (modelTarget == null || swuTarget == null) {
                    downloadProgressBar.hideProgress();
                    GuiUtils.errorMessage(null, "Download model/ swu",
                            "Could not download model/swu. Invalid model version: " + model_version);
                    return;
                }
                // Both files are fetched before the directory is created, so a failed download
                // leaves the directory untouched.
                Object downloadedModelObj = downloadModelXMLRPC(model_update, model_version, false);
                Object downloadedSWUObj = downloadModelXMLRPC(model_update, model_version, true);
                if (!Files.exists(model_swu_download_dir.toPath())) {
                    model_swu_download_dir.mkdir();
                }
                // The server returns the file as Base64; its string form is decoded and written to
                // the target path.
                File modelFile = BASE64ToFile(downloadedModelObj.toString(), modelTarget.getPath());
                File swuFile = BASE64ToFile(downloadedSWUObj.toString(), swuTarget.getPath());
                if (modelFile == null || swuFile == null) {
                    downloadProgressBar.hideProgress();
                    GuiUtils.errorMessage(null, "Download model/ swu", "Could not save model/swu to " + model_swu_download_dir);
                    return;
                }
                // The row is marked Downloaded, and the selection is cleared, so the next action
                // needs a new choice.
                modelStatusPanel.addRow(model_version, selectedAOIMap, AOIEditorModelStatusPanel.STATUS.Downloaded);
                downloadProgressBar.hideProgress();
                modelStatusPanel.setModelSelected("");
				
				//show Update
				Object[] options = {"Update", "Cancel"};
				// Index 0 is "Update". Closing the dialog returns -1 and is handled the same as
				// Cancel.
				int n = JOptionPane.showOptionDialog(null, 
						"Model and swu " + model_version + " files were successfully downloaded and saved to dir " + model_swu_download_dir + 
						".\n Do you want to run this update on vehicle?", 
						"Update model",
				        JOptionPane.YES_NO_OPTION,
				        JOptionPane.QUESTION_MESSAGE,
				        null,
				        options,
				        options[0]);

				// The posted UpdateModelEvent hands the .swu file to its subscriber.
				// handleSystemStatusResponse then follows the steps while updateProgressBar is
				// visible.
				if(n == 0) {
					updateProgressBar.showProgress();
					updateProgressBar.setText("[Step 1 of 4] Uploading model to AUV", model_version);
					//upload to vehicle
			 		AOIBus.INSTANCE.getBus().post(new UpdateModelEvent(UpdateModelEvent.EVENT.UPDATE, swuFile));		
					modelStatusPanel.repaint();
				}
                
            } catch (XmlRpcException error) {
                downloadProgressBar.hideProgress();
                String errorMsg = error.getLocalizedMessage();
                // Keeps the text starting one character after the first "ValidationError", or the
                // whole message if that word is absent (-1 + 1 = 0). The text is then cut before
                // the first newline.
                errorMsg = errorMsg.substring(errorMsg.indexOf("ValidationError") + 1);
                errorMsg = errorMsg.substring(0, errorMsg.indexOf("\n"));
                GuiUtils.errorMessage(null, "Download model/ swu",
                        "Could not download model/swu. Error occurred: " + errorMsg);
            }
        }
    }
	
    /**
     * Runs the same download-then-offer sequence and is started by the download menu when its
     * label reads "Download". The error text here is not cut at a newline.
     */
    private class DownloadWorker extends Thread {
		@Override
		public void run() {
			try {
				if (modelStatusPanel.getModelSelected().compareTo("") == 0) {
					return;
				}
				String model_update = AOIEditorProperties.model_update;
				String model_version = modelStatusPanel.getModelSelected();
				File model_swu_download_dir = AOIEditorProperties.model_swu_download_dir;
				File modelTarget = fileInDir(model_swu_download_dir, model_version + ".pt");
				File swuTarget = fileInDir(model_swu_download_dir, "model-update_" + model_version + ".swu");
				if (modelTarget == null || swuTarget == null) {
					downloadProgressBar.hideProgress();
					GuiUtils.errorMessage(null, "Download model/ swu", "Could not download model/swu. Invalid model version: " + model_version);
					return;
				}
                Object downloadedModelObj = downloadModelXMLRPC(model_update, model_version, false);
                Object downloadedSWUObj = downloadModelXMLRPC(model_update, model_version, true);
                if (!Files.exists(model_swu_download_dir.toPath())) {
                    model_swu_download_dir.mkdir();
                }
				File modelFile = BASE64ToFile(downloadedModelObj.toString(), modelTarget.getPath());
				File swuFile = BASE64ToFile(downloadedSWUObj.toString(), swuTarget.getPath());
				if (modelFile == null || swuFile == null) {
					downloadProgressBar.hideProgress();
					GuiUtils.errorMessage(null, "Download model/ swu", "Could not save model/swu to " + model_swu_download_dir);
					return;
				}
				modelStatusPanel.addRow(model_version, selectedAOIMap, AOIEditorModelStatusPanel.STATUS.Downloaded);
				downloadProgressBar.hideProgress();
				modelStatusPanel.setModelSelected("");
				
				//show Update
				Object[] options = {"Update", "Cancel"};
				int n = JOptionPane.showOptionDialog(null, 
						"Model and swu " + model_version + " files were successfully downloaded and saved to dir " + model_swu_download_dir + 
						".\n Do you want to run this update on vehicle?", 
						"Update model",
				        JOptionPane.YES_NO_OPTION,
				        JOptionPane.QUESTION_MESSAGE,
				        null,
				        options,
				        options[0]);

				if(n == 0) {
					updateProgressBar.showProgress();
					updateProgressBar.setText("[Step 1 of 4] Uploading model to AUV", model_version);
					//upload to vehicle
			 		AOIBus.INSTANCE.getBus().post(new UpdateModelEvent(UpdateModelEvent.EVENT.UPDATE, swuFile));		
					modelStatusPanel.repaint();
				}

			} catch (XmlRpcException error) {
				downloadProgressBar.hideProgress();
				String errorMsg = error.getLocalizedMessage();
				errorMsg = errorMsg.substring(errorMsg.indexOf("ValidationError") + 1);
				GuiUtils.errorMessage(null, "Download model/ swu", "Could not download model/swu. Error occurred: " + errorMsg);
			}
		}
	}

	/**
	 * Calls download_model on "argos.customer" through execute_kw with db, uid and password. Name,
	 * version and the swu flag are sent as keyword arguments: true asks for the .swu package,
	 * false for the model file.
	 */
	private Object downloadModelXMLRPC(String model, String version, boolean downloadSWU) throws XmlRpcException {

		String db = AOIEditorProperties.db;
		return models.execute("execute_kw",
				Arrays.asList(db, uid, password, "argos.customer", "download_model", Collections.emptyList(), new HashMap<String, Object>() {
					{
						put("name", model);
						put("version", version);
						put("swu", downloadSWU);
					}
				}));
	}

	/**
	 * Opening the stream creates or truncates the file before decoding. Invalid Base64 therefore
	 * leaves an empty file behind. Any exception returns null.
	 */
	private File BASE64ToFile(String b64, String filePath) {
		File file = new File(filePath);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			byte[] decoded = Base64.getDecoder().decode(b64);
			fos.write(decoded);
			return file;
		} catch (Exception e) {
			System.out.println("Could not convert BASE64 file");
			return null;
		}
	}

	/**
	 * Normalizes the absolute directory and the resolved name, and returns null when the result
	 * leaves the directory, equals it, or is not a valid path here. With dir /d, "a/../../b"
	 * resolves to /b and is rejected, while "v1.pt" becomes /d/v1.pt. The returned File is built
	 * from the original dir and name.
	 */
	private File fileInDir(File dir, String name) {
		try {
			Path base = dir.toPath().toAbsolutePath().normalize();
			Path target = base.resolve(name).normalize();
			if (!target.startsWith(base) || target.equals(base)) {
				return null;
			}
			return new File(dir, name);
		} catch (InvalidPathException e) {
			return null;
		}
	}

	/**
	 * Reads the whole file into memory and returns null on IOException.
	 */
	private String fileToBASE64(File file) {
		byte[] fileContent = new byte[] {};

		try {
			fileContent = FileUtils.readFileToByteArray(file);
			return Base64.getEncoder().encodeToString(fileContent);
		} catch (IOException e) {
			System.out.println("Could not convert to BASE64 file " + file.getName());
			return null;
		}
	}
	
    /**
     * Returns the stored list for the current map name, which callers then change in place. When
     * no list is stored, it returns a new list that is not stored, so additions to it are lost
     * unless the caller puts it back, as updateTable and clearTable do.
     */
    private ArrayList<AOIJSONUtil.AOIJSONObj> getSelectedArray() {
    	if(selectedAOIMap == null)
    		return new ArrayList<AOIJSONUtil.AOIJSONObj>();
    	
        ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = aoisHash.get(selectedAOIMap.getName());
        if(aoisToUpload == null) {
        	aoisToUpload = new ArrayList<AOIJSONUtil.AOIJSONObj>();
        }    	
        return aoisToUpload;
    }

	/**
	 * Returns -1 without calling the server if the image or the JSON file cannot be read. Tags are
	 * kept unique in first-seen order, so [a, b, a] becomes [a, b]. An empty tag list only shows a
	 * warning and the upload continues. For "scan1_argos.json", name is "scan1" and json_fname is
	 * "scan1.json".
	 */
	private int uploadModelXMLRPC(AOIMap aoiMap) throws XmlRpcException {
		File imageFile = aoiMap.getRawImageFile();
		String encodedImageBASE64 = fileToBASE64(imageFile);
		String encodedJSONBASE64 = fileToBASE64(jsonUploadFile);
		String encodedTHUMBNAILBASE64 = fileToBASE64(thumbnailFile);
		if (encodedImageBASE64 == null || encodedJSONBASE64 == null) {
			return -1;
		}
		
		ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();
		
		ArrayList<String> tags = new ArrayList<String>();
 
		for(int i = 0; i < aoisToUpload.size(); i++) {
			String tag = aoisToUpload.get(i).tag;
			if(!tags.contains(tag)) {
				tags.add(tag);
			}
		}
		
		if(tags.size() == 0) {
			GuiUtils.errorMessage(null, "Upload", "Model with empty list of interest was uploaded." );
		}

		String name = jsonUploadFile.getName().replace("_argos.json", "");
		String JSONname = jsonUploadFile.getName().replace("_argos.json", ".json");
		String db = AOIEditorProperties.db;
		// The server result is cast to Integer. makeScreenshot treats a negative value as Failed
		// and anything else as Uploaded.
		int result = (Integer) models.execute("execute_kw",
				Arrays.asList(db, uid, password, "argos.customer", "upload_data",
						Arrays.asList(new HashMap<String, Object>() {
							{
								put("name", name);
								put("classes", tags);
								put("json", encodedJSONBASE64);
								put("json_fname", JSONname);
								put("picture", encodedImageBASE64);
								put("picture_fname", imageFile.getName());
								put("thumbnail", encodedTHUMBNAILBASE64);
								put("thumbnail_fname", thumbnailFile.getName());
							}
						})));
		return result;
	}

    /**
     * Stores the map and pane for later uploads, and resets the table to an empty AOIMap.
     */
    public void setSelected(AOIMap aoiMap, JLayeredPane layeredPane) {
        selectedAOIMap = aoiMap;
        this.layeredPane = layeredPane;
        ArrayList<AOIJSONUtil.AOIJSONObj> aois =  new ArrayList<AOIJSONUtil.AOIJSONObj>();
    	ArrayList<AOIJSONUtil.AOIJSONObj> daois =  new ArrayList<AOIJSONUtil.AOIJSONObj>();
    	AOIMap map = new AOIMap(aois, daois);
		if(table != null) { // created by init's background thread
			table.setSelected(map, layeredPane);
		}
    }
    
    /**
     * Runs on the upload worker thread and only acts while no thumbnail is set. It renders the
     * thumbnail, uploads, records the status row, and resets thumbnailFile so the next upload can
     * proceed.
     */
    public void makeScreenshot(JLayeredPane layeredPanel) {
    	try {
			if (thumbnailFile == null) {
				makePanelImage(selectedAOIMap, layeredPanel);
		        int result = uploadModelXMLRPC(selectedAOIMap);
				statusTable.addRow(lastUploadedArea, selectedAOIMap,
						result < 0 ? AOIEditorUploadStatusPanel.STATUS.Failed : AOIEditorUploadStatusPanel.STATUS.Uploaded);
				repaint();
				thumbnailFile = null;
			}
		} catch (XmlRpcException e) {
			String errorMsg = e.getLocalizedMessage();
			// Shows the text from one character after the first "DETAIL" onward, or the whole
			// message if that word is absent, and marks the row Failed.
			errorMsg = errorMsg.substring(errorMsg.indexOf("DETAIL") + 1);
			GuiUtils.errorMessage(null, "Upload", "Could not upload model. Error occurred: " + errorMsg);
			statusTable.addRow(lastUploadedArea, selectedAOIMap, AOIEditorUploadStatusPanel.STATUS.Failed);
			repaint();
			thumbnailFile = null;
		}
    }

    /**
     * Derives every name from the selected map's raw image path. For /data/scan1.png, dataset is
     * "scan1", the JSON goes to /data/scan1_argos.json, and "scan1" is returned. It returns ""
     * when no map is selected or on IOException.
     */
    private String adaptJSON(AOIMap aoiMap) {
    	if(selectedAOIMap == null)
    		return "";
        File imageFile = selectedAOIMap.getRawImageFile();
        String dataset = imageFile.getName().replace(".png", "");
        String jsonToUpload = imageFile.getAbsolutePath().replace(".png", "_argos.json");
        Object obj = null;
		try  {	
	        JSONObject jTopObject = new JSONObject();

	        ArrayList<AOIJSONUtil.AOIJSONObj> aoisToUpload = getSelectedArray();

	        JSONObject editedJsonObj = AOIJSONUtil.filloutUploadJSON(dataset, jTopObject, aoisToUpload);
	        
            Gson gson = new Gson();
            String resultingJson = gson.toJson(editedJsonObj);

            jsonUploadFile = new File(jsonToUpload);
            // createNewFile returns false when the file already exists, in which case the file is
            // emptied before writing.
            if (!jsonUploadFile.createNewFile()) {
				PrintWriter writer = new PrintWriter(jsonUploadFile);
				writer.print("");
				writer.close();
            }
			// Parent directory of the JSON file; this local variable hides the field of the same
			// name.
			String dirName = jsonUploadFile.getAbsolutePath().replace(jsonUploadFile.getName(), "");
            File dir = new File(dirName);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                NeptusLog.pub().error("Could not create screenshot directory: " + dir);
            }
            // No charset is given, so the platform default encoding is used.
            FileUtils.writeStringToFile(jsonUploadFile, resultingJson);
        	return jsonUploadFile.getName().replace("_argos.json", "");
          } catch (IOException e) {
        	  e.printStackTrace();
          }
		return "";
    }

    /**
     * Paints the pane into an RGB image of its current size, then scales it to a width of 1024
     * while keeping the aspect ratio. For 1600x900, scale is 0.64, giving 1024x576. The result is
     * saved as <image>_thumbnail_upload.png in today's thumbnail folder. thumbnailFile is set
     * before the write, so it stays set even if writing fails.
     */
    private void makePanelImage(AOIMap aoiMap, JLayeredPane panel) {

        Dimension size = panel.getSize();
        final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        panel.paint(g2);

        int max_width = 1024;
        double scale = (double) max_width / (double) size.width;
        int w = (int) (size.width * scale);
        int h = (int) (size.height * scale);

        final BufferedImage thumbnailImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = thumbnailImg.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, w, h, null);
        try {
            String name = aoiMap.getRawImageFile().getName().replace(".png", "_thumbnail_upload");
            thumbnailFile = Paths.get(getThumbnailDirectory().toString(), name + ".png").toFile();
            ImageIO.write(thumbnailImg, "png", thumbnailFile);
        } catch (Exception e) {
            System.out.println("Could not save thumbnail!");
        }
    }

	/**
	 * Returns dirName/yyyyMMdd for the current day. A failure to create it is logged and the path
	 * is still returned.
	 */
	public File getThumbnailDirectory() {
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File thumbnailDirectory = Paths.get(dirName, dateString).toFile();
		if (!thumbnailDirectory.isDirectory() && !thumbnailDirectory.mkdirs()) {
			NeptusLog.pub().error("Could not create screenshot directory: " + thumbnailDirectory);
		}
		return thumbnailDirectory;
	}
	
	/**
	 * Each progress window owns a frame created when the panel is constructed and is reused
	 * through showProgress and hideProgress.
	 */
	private InfiniteProgressBar downloadProgressBar = new InfiniteProgressBar("Downloading model", 300, 100);
	private InfiniteProgressBar updateProgressBar = new InfiniteProgressBar("Updating model", 300, 100);
	private InfiniteProgressBar connectingProgressBar = new InfiniteProgressBar("Connecting", 400, 100);

	/**
	 * Indeterminate bar in its own frame, centered on the screen. The model field carries the
	 * version name into the final install message.
	 */
	public class InfiniteProgressBar extends JProgressBar {

		private javax.swing.JFrame progressBarFrame = null;
		public String model = "";
		
		private InfiniteProgressBar(String name, int w, int h) {
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

			progressBarFrame = new javax.swing.JFrame(name);
			progressBarFrame.setSize(w, h);
			setPreferredSize(new Dimension(w - 10, h - 10));
			progressBarFrame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			// Centers the frame. On a 1920x1080 screen, a 300x100 frame is placed at (810, 490).
			progressBarFrame.setLocation(dim.width / 2 - progressBarFrame.getSize().width / 2,
					dim.height / 2 - progressBarFrame.getSize().height / 2);
			progressBarFrame.setLayout(new MigLayout("ins 10, center"));
			setValue(-1);
			setStringPainted(true);
			setString("");
			setIndeterminate(true);
			progressBarFrame.add(this);
			
		}

		public void setText(String name) {
			setString(name);
		}
		
		/**
		 * Also stores the version that handleSystemStatusResponse puts into the step-4 message.
		 */
		public void setText(String name, String nameModel) {
			setString(name);
			model = nameModel;
		}
		
		public boolean isShown() {
			return progressBarFrame.isVisible();
		}

		public void showProgress() {
			progressBarFrame.toFront();
			progressBarFrame.setVisible(true);
		}

		public void hideProgress() {
			progressBarFrame.setVisible(false);
		}
	}

	
	/**
	 * Calls get_models. Each entry's string form is matched against "{name=..., version=...}"; for
	 * example, "{name=det, version=1.2}" yields "1.2". Non-matching entries and the version
	 * "false" are skipped. A version is marked Downloaded when its .swu file already exists in the
	 * download directory, and Available otherwise.
	 */
	private void getModelsXMLRPC() throws XmlRpcException {

		String db = AOIEditorProperties.db;
		List<Object> arr = Arrays.asList((Object[]) models.execute("execute_kw",
				Arrays.asList(db, uid, password, "argos.customer", "get_models", Arrays.asList(""))));
		String pattern = "\\{name=([^,]*), version=([^}]*)\\}";


		// Create a Pattern object
		Pattern p = Pattern.compile(pattern);
		
		for (int i = 0; i < arr.size(); i++) {
			String nameNode = arr.get(i).toString();
			// Now create matcher object.
			Matcher matcher = p.matcher(arr.get(i).toString());
			if (!matcher.find())
				continue; // not a model's name and version
			nameNode = matcher.group(2);
			if(matcher.group(2).compareTo("false") != 0) {
				// Only while the label is empty; the first listed version sets the "not available"
				// text.
				if(actualModelLabel.getText().compareTo("") == 0) {
					String model = String.format("Current version - not available");
					actualModelLabel.setText(PluginUtils.i18nTranslate(model));
				}
				String checkPath = AOIEditorProperties.model_swu_download_dir + "/model-update_" + nameNode + ".swu";
				File file = new File(checkPath);
				AOIEditorModelStatusPanel.STATUS status = file.exists() ? AOIEditorModelStatusPanel.STATUS.Downloaded : AOIEditorModelStatusPanel.STATUS.Available;
				modelStatusPanel.addRow(nameNode, selectedAOIMap, status);
			}
		}
		
		connectingProgressBar.hideProgress();
		loginPanel.revalidate();
		loginPanel.repaint();
		
		// one listener however often the user logs in
		modelStatusPanel.getDownloadMenu().removeActionListener(downloadActionListener);
		// With the label "Download", a download worker starts if a version is selected. Any other
		// label installs the already downloaded .swu file by posting the update event directly.
		downloadActionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (modelStatusPanel.getDownloadMenu().getText().compareTo("Download") == 0) {
						if(modelStatusPanel.getModelSelected().compareTo("") != 0) {
							downloadProgressBar.showProgress();
							Thread downloadThread = new DownloadWorker();
							downloadThread.start();
						}
					} else {
						String model_update = AOIEditorProperties.model_update;
						String model_version = modelStatusPanel.getModelSelected();
						if (model_version.compareTo("") != 0) {
							updateProgressBar.showProgress();
							updateProgressBar.setText("[Step 1 of 4] Uploading model to AUV", model_version);
							File swuFile = new File(AOIEditorProperties.model_swu_download_dir + "/model-update_" + model_version + ".swu");
					 		AOIBus.INSTANCE.getBus().post(new UpdateModelEvent(UpdateModelEvent.EVENT.UPDATE, swuFile));		
						}
					}
				}
			};
		modelStatusPanel.getDownloadMenu().addActionListener(downloadActionListener);
	}
	
	/**
	 * Steps of a model update, as seen through state transitions in status responses.
	 */
	enum UpdateStatus {
		NONE,
		UPDATE_STARTED,
		UPDATE_RESTARTING,
		UPDATE_INSTALLED,
		UPDATE_FAILED
	}
	
	/**
	 * Guards the final step: a NOT_CONNECTED to ACTIVE transition counts as an install only after
	 * an update has started.
	 */
	private UpdateStatus updateStatus = UpdateStatus.NONE;
	/**
	 * Previous reported state; transitions are found by comparing it with each new state. It is
	 * not updated while the update window is hidden, because the handler returns early.
	 */
	private GlobalContext.SystemState lastState = GlobalContext.SystemState.NOT_CONNECTED;
	
	/**
	 * Ignored unless the update window is shown. ACTIVE to UPDATING is step 2, UPDATING to
	 * NOT_CONNECTED is step 3, and NOT_CONNECTED to ACTIVE after a started update is step 4, which
	 * hides the window and marks the model Installed. Any non-success response hides both windows
	 * and shows its message.
	 */
	@Subscribe
	public void handleSystemStatusResponse(final SystemStatusResponse statusResponse) {
		if(updateProgressBar.isShown() == false) return;
		if(statusResponse.getStatus() == SystemStatusResponse.Status.SUCCESS) {
			if(lastState == GlobalContext.SystemState.ACTIVE && statusResponse.getState() == GlobalContext.SystemState.UPDATING) {
				updateStatus = UpdateStatus.UPDATE_STARTED;
				updateProgressBar.setText(PluginUtils.i18nTranslate("[Step 2 of 4] Model update started"));
			} else if(lastState == GlobalContext.SystemState.UPDATING && statusResponse.getState() == GlobalContext.SystemState.NOT_CONNECTED) {
				updateStatus = UpdateStatus.UPDATE_RESTARTING;
				updateProgressBar.setText(PluginUtils.i18nTranslate("[Step 3 of 4] Restarting object detector"));
			} else if(lastState == GlobalContext.SystemState.NOT_CONNECTED && statusResponse.getState() == GlobalContext.SystemState.ACTIVE && updateStatus != UpdateStatus.NONE) {
				updateStatus = UpdateStatus.UPDATE_INSTALLED;
				final String title = PluginUtils.i18nTranslate(String.format("[Step 4 of 4] %s successfully installed", updateProgressBar.model));
				updateProgressBar.setText(title);
				updateProgressBar.hideProgress();
				//set on installed
				modelStatusPanel.initStatusAll(selectedAOIMap);
				modelStatusPanel.addRow(updateProgressBar.model, selectedAOIMap, AOIEditorModelStatusPanel.STATUS.Installed);
				loginPanel.revalidate();
				loginPanel.repaint();
			}
		} else {
			downloadProgressBar.hideProgress();
			updateProgressBar.hideProgress();
			String errorMsg = PluginUtils.i18nTranslate(String.format("Model error update occurred : %s", statusResponse.getMessage()));
			GuiUtils.errorMessage(null, errorMsg);
			
		}
		lastState = statusResponse.getState();
	}
	
	/**
	 * Reads the "od.active_model" entry and removes the first match of the regex ".pt", so
	 * "det_v2.pt" becomes "det_v2". The label and row are updated only for a non-empty name that
	 * differs from currentVersionInstalled or whose row is not yet Installed.
	 */
	private void updateModelStatus(final SystemControlResponse response) {
		HashMap<String, Object> hashMap = response.getResponse();
		String responseActiveModel = "";

		if (hashMap.containsKey("od.active_model")) {
			responseActiveModel = (String)hashMap.get("od.active_model");
		}	
		
		String showResponseActiveModel = responseActiveModel.replaceFirst(".pt", "");
		
		String model = String.format("Current version - %s", showResponseActiveModel);

		AOIEditorModelStatusPanel.STATUS tableStatus = modelStatusPanel.getRowStatus(showResponseActiveModel);

		if(responseActiveModel.compareTo("") != 0 && (currentVersionInstalled.compareTo(responseActiveModel) != 0 || tableStatus != AOIEditorModelStatusPanel.STATUS.Installed)) {
			actualModelLabel.setText(PluginUtils.i18nTranslate(model));
			modelStatusPanel.addRow(showResponseActiveModel, selectedAOIMap, AOIEditorModelStatusPanel.STATUS.Installed);
			loginPanel.revalidate();
			loginPanel.repaint();
		}
	}
	
	/**
	 * Only responses that carry a response map are passed on; all others are ignored.
	 */
	@Subscribe
	public void handleSystemControlResponse(final SystemControlResponse response) {
		if(response != null && response.getResponse() != null) {
			updateModelStatus(response);
			return;
		}
	}
	
	/**
	 * Authenticates on <url>/xmlrpc/2/common with db, username, password and an empty map. An
	 * Integer result is the uid and counts as success; that path rebuilds the panel, points models
	 * at <url>/xmlrpc/2/object and saves the credentials. Any other result type removes the saved
	 * login. Exceptions show a dialog and return false without touching the saved login.
	 */
	private boolean loginXMLRPC() {
		final String url = AOIEditorProperties.url;
		final String db = AOIEditorProperties.db;

		client = new XmlRpcClient();
		common_config = new XmlRpcClientConfigImpl();

		try {
			connectingProgressBar.setText("Login with " + username);
			common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));

			Object result = client.execute(common_config, "authenticate",
					Arrays.asList(db, username, password, Collections.emptyMap()));

			if (result.getClass() == Integer.class) {
				uid = (Integer) result;

				panelAfterLogin();
				System.out.println("XML RPC UID = " + uid);
				models = new XmlRpcClient() {
				{
					setConfig(new XmlRpcClientConfigImpl() {
					{
						setServerURL(new URL(String.format("%s/xmlrpc/2/object", url)));
					}
					});
					}
				};
				
				LOGINUtil.login(username, password);
				return true;

			} else {
				connectingProgressBar.hideProgress();
				JOptionPane.showMessageDialog(new JFrame(), "An authentication error has occurred.", "Login",
						JOptionPane.ERROR_MESSAGE);
				LOGINUtil.remove();
				return false;
			}
		} catch (MalformedURLException e) {
			connectingProgressBar.hideProgress();
			e.printStackTrace();
			JOptionPane.showMessageDialog(new JFrame(), "Login failed. Error occurred: " + e.getMessage(), "Login",
					JOptionPane.ERROR_MESSAGE);
		} catch (XmlRpcException e) {
			String errorMsg = e.getMessage();
			// Keeps the text from one character after the first "OperationalError" onward, or the
			// whole message if that word is absent.
			errorMsg = errorMsg.substring(errorMsg.indexOf("OperationalError") + 1);
			connectingProgressBar.hideProgress();
			JOptionPane.showMessageDialog(new JFrame(), "Login failed. Error occurred: " + errorMsg, "Login",
					JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Logs in only when both the saved user and the saved password are non-empty. The progress
	 * window is hidden in either case.
	 */
	private void try_login() {
		
		LOGINUtil.LOGIN loginInfo = LOGINUtil.checkSaved();
		if(loginInfo.pw.compareTo("") != 0 && loginInfo.user.compareTo("") != 0) {
			this.username = loginInfo.user;
			this.password = loginInfo.pw;
			this.login();
		}
		connectingProgressBar.hideProgress();
		revalidate(); 	
		repaint();
	}
	
	/**
	 * Authenticates, then loads the model list. If authentication fails, the login form is
	 * rebuilt; a model-list error is shown under the "Upload" title.
	 */
	private void login() {
		connectingProgressBar.showProgress();
		connectingProgressBar.setText("Login");
		if (loginXMLRPC()) {
				try {
					connectingProgressBar.setText("Requesting model");
					getModelsXMLRPC();
				} catch (XmlRpcException xmlRpcException) {
					String errorMsg = xmlRpcException.getLocalizedMessage();
					connectingProgressBar.hideProgress();
					GuiUtils.errorMessage(null, "Upload", "Could not upload model. Error occurred: " + errorMsg);
					xmlRpcException.printStackTrace();
				}
		} else {
			panelBeforeLogin();
		}
	}
	
	//init thread
	
	Runnable initWorker = () -> {
		// Builds the columns left to right, with the left first because it may run the saved
		// login. Bus registration comes last, after modelStatusPanel and the tables exist for the
		// @Subscribe handlers to use.
		connectingProgressBar.hideProgress();				
		setupLeftPanel();
		setupMiddlePanel();
		setupRightPanel();
		
        //set border
        Border border = BorderFactory.createLineBorder(Color.lightGray);
        leftPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5,5,5,5)));
        middlePanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5,5,5,5)));
        rightPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5,5,5,5)));
		revalidate();
		repaint();
		
		ImageGeneratorControlUtil.create();
		ImageGeneratorControlUtil.getBus().register(this);
		AOIBus.INSTANCE.getBus().register(this);
		
	};
	
	/**
	 * modelStatusPanel is created before the login because getModelsXMLRPC fills it. loginPanel
	 * ends in whatever state the saved login left it.
	 */
	private synchronized void setupLeftPanel() { // one at a time: opening a folder starts init twice
		
		modelStatusPanel = new AOIEditorModelStatusPanel();
		
		panelBeforeLogin();
        try_login();
        
        // Prepare lower part of the left panel
        JPanel getDataPanel = new JPanel(new MigLayout("insets n 20px n 20px"));
        getDataPanel.setPreferredSize(new Dimension(50, 100));
        getDataPanel.add(modelStatusPanel, "h 80%, w 100%, grow, wrap");
        getDataPanel.setBackground(Color.white );
        
        leftPanel.setBackground(Color.white );
        leftPanel.setLayout(new GridLayout(2, 1));
        leftPanel.removeAll(); // the panels of an init that ran before this one

        leftPanel.add(loginPanel, "wrap, w 100%, h 70%");
        // Uploading is enabled only for a logged-in user, and only while the select-all button is
        // enabled.
        uploadButton.setEnabled(uid != 0 && selectAllButton.isEnabled());
        leftPanel.add(getDataPanel, "wrap, w 100%, h 30%");
		
	}
}
