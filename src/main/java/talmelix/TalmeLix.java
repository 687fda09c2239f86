package talmelix;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Broadcast Send and Receive
 *
 */
public class TalmeLix extends Application {

    // Program name
    static final String appName = "TalmeLix.v1.11.2016.user@mail.example";
    
    // User interface variables
    TextArea status, current, historic;
    
    Button exit, settings;

    // Settings window
    Settings settingsForm = new Settings();

    
    /** 
     * Start of JavaFX
     *
     * 
     * @param primaryStage JavaFX stage
     */
    
    public void start(Stage primaryStage) {

        // grid where we place the widgets
        final GridPane pane = new GridPane();
        pane.setHgap(5);
        pane.setVgap(5);
        pane.setAlignment(Pos.TOP_LEFT);
        // The first column is fixed at 200 pixels. The settings button sits in column 0 and the
        // exit button in column 1.
        pane.getColumnConstraints().add(new ColumnConstraints(200)); 
        pane.setStyle("-fx-background-color: #d0d0f0;");
        pane.setPadding(new Insets(10, 10, 10, 10));

        // Add status line
        status = new TextArea();
        status.setPrefRowCount(1);
        status.setPrefHeight(30.0);
        status.setPrefColumnCount(80);
        status.setEditable(false);
        
        // Add line to indicate the current broadcasts
        current = new TextArea();
        current.setPrefRowCount(8);
        current.setPrefColumnCount(80);
        current.setEditable(false);

        // Add line to indicate the historic broadcasts
        historic = new TextArea();
        historic.setPrefRowCount(8);
        historic.setPrefColumnCount(80);
        historic.setEditable(false);
        // Disabled, so the historic list is shown greyed out and cannot be focused. The timer
        // still refreshes its text.
        historic.setDisable(true);

        // Add exit and action buttons to the grid
        exit = new Button("EXIT");
        settings = new Button("Change Settings");

        //Add the widgets to the grid
        pane.add(status , 0, 1, 2, 1);
        pane.add(current , 0, 2, 2, 1);
        pane.add(historic , 0, 3, 2, 1);
        GridPane.setHalignment(settings, HPos.CENTER);
        pane.add(settings , 0, 4);
        GridPane.setHalignment(exit, HPos.CENTER);
        pane.add(exit , 1, 4);

        // Change settings window title and apply its initial settings
        settingsForm.setTitle(appName + " - Settings");
        settingsForm.setLocation(200, 200);
        // Addresses, ports and interval are given to the worker before th starts, so its first
        // reset opens the sockets with them.
        sr.setLocalAddress(settingsForm.getLocalAddress());
        sr.setBroadcastAddress(settingsForm.getBroadcastAddress());
        // Ports and interval must be integer text, or parseInt throws and start ends here.
        sr.setLocalPort(Integer.parseInt(settingsForm.getLocalPort()));
        sr.setTargetPort(Integer.parseInt(settingsForm.getTargetPort()));
        // The worker's run() sets doSend, doReceive and doReply again when it starts, so the
        // values passed here are replaced.
        sr.setDoReply(settingsForm.getReply());
        sr.setDoSend(settingsForm.getSend());
        sr.setDoReceive(settingsForm.getReceive());
        sr.setInterval(Integer.parseInt(settingsForm.getInterval()));

        // Start sending thread
        th.start();

        // Start UI updating thread
        // Thread will be run every 500ms
        updateUI.schedule( new TimerTask(){
            // Runs every 500 ms, first after 500 ms. It hands the worker's status and lists to the
            // FX thread, which alone may change the window, and polls the settings form for changes.
            @Override
            public void run()
            {
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        status.setText(sr.getStatus());
                        current.setText(sr.getCurrent());
                        historic.setText(sr.getHistoric());
                    }
                });
                // Every setting is pushed again and then reset is flagged. The worker skips its
                // remaining sleeps and reopens its sockets at the top of its next pass.
                if(settingsForm.newSettingsToApply()) {
                    sr.setLocalAddress(settingsForm.getLocalAddress());
                    sr.setBroadcastAddress(settingsForm.getBroadcastAddress());
                    sr.setLocalPort(Integer.parseInt(settingsForm.getLocalPort()));
                    sr.setTargetPort(Integer.parseInt(settingsForm.getTargetPort()));
                    sr.setDoReply(settingsForm.getReply());
                    sr.setDoSend(settingsForm.getSend());
                    sr.setDoReceive(settingsForm.getReceive());
                    sr.setInterval(Integer.parseInt(settingsForm.getInterval()));
                    sr.doReset();
                }
            }}
            ,500,500);

        // Create scene where we place the grid of widgets
        Scene scene = new Scene(pane, 400, pane.getMinHeight() );

        // Set up stage and show it
        primaryStage.setTitle(appName);
        
        // Add a close handler to call this app's exit if window is closed
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(final WindowEvent we) {
                // Closing the window goes through the same shutdown as the exit button. This stops
                // the worker and the Timer thread, which would otherwise keep running after the
                // window is gone.
                exitApp();
            }
        });

        // Add event handler for exit button
        // Add exitApp() call
        exit.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(final ActionEvent event) {
                exitApp();
            }
        });

        // Add event handler for change settings button
        // Calls method to update settings form and shows it
        settings.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(final ActionEvent event) {
                // The form's lists are refreshed before the form is shown.
                settingsForm.refreshLists();
                settingsForm.setVisible(true);
            }
        });

        // set icon for different sizes
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("48x48.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("76x76.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("96x96.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("144x144.png")));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("192x192.png")));

        primaryStage.setResizable(false);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /*
     * Exit app
     */
    void exitApp() {
        // Set exit from send and receive thread
        sr.doExit();
        settingsForm.dispose();
        
        // Wait for the send and receive thread
        try {
            // An interrupt while waiting is ignored, and shutdown carries on.
            th.join();
        } catch (InterruptedException ie) {
        }

        // Cancel and close the UI thread
        updateUI.cancel();
        
        // Exit JavaFx
        Platform.exit();
    }

    // The task of sending broadcasts is delegated to this thread
    SendReceive sr = new SendReceive();
    /**
     * Created when the application object is constructed, before start() runs.
     */
    Thread th = new Thread(sr);

    //Timer to update the UI
    Timer updateUI = new Timer();

    /*
     * Main
     */
    public static void main(String[] args)
    {
        launch(args);
    }
}
