package io.github.zenlelia.terminus3270.viewer;

import io.github.zenlelia.terminus3270.utils.Utils;
import io.github.zenlelia.terminus3270.viewer.ui.ActionLogPanel;
import io.github.zenlelia.terminus3270.viewer.ui.ActionScriptPanel;
import io.github.zenlelia.terminus3270.viewer.ui.CommandsDialog;
import io.github.zenlelia.terminus3270.viewer.ui.KeysDialog;
import io.github.zenlelia.terminus3270.viewer.ui.ScreenPanel;
import io.github.zenlelia.terminus3270.viewer.ui.StatusBar;
import io.github.zenlelia.terminus3270.viewer.ui.UIComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Janela Swing de visualização do emulador de terminal IBM 3270.
 *
 * <p>A comunicação com o emulador é feita por callbacks registrados no construtor.
 */
public class TerminalViewer extends UIComponents implements ActionListener {

    // Janela principal
    private final JFrame frame;
    private JTabbedPane tabbedPane;

    // Diálogos
    private KeysDialog keysDialog;
    private CommandsDialog commandsDialog;

    // Painéis
    private ScreenPanel screenPanel;
    private ActionLogPanel actionLogPanel;
    private ActionScriptPanel actionScriptPanel;
    private StatusBar statusBar;

    // Botões
    private final JButton continueButton;
    private final JButton abortButton;
    private JButton keysButton;
    private JButton commandsButton;

    // Callbacks
    private Runnable onContinue;
    private Runnable onAbortSession;

    /**
     * Holds the last screen accepted by updateScreen. Because it starts empty, an empty first
     * screen is never drawn.
     */
    private String lastScreen = "";

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Constrói a janela Swing completa.
     *
     * @param onContinue        chamado pelo botão Continue para retomar o script
     * @param onSendText        callback para Send Text com teclas
     * @param onSendTextOnly    callback para Send Text sem teclas
     * @param onGetCursor       callback para Get Cursor
     * @param onGetPositionAfterField callback para Get Position After Field
     * @param onGetText         callback para Get Text
     * @param onGetTextByCursor callback para Get Text by Cursor
     * @param onSendTextByPosition  callback para Send Text by Position
     * @param onKeyAction       callback para ações do KeysDialog
     * @param onAbortSession    chamado pelo botão Abort Session após confirmação
     */
    public TerminalViewer(Runnable onContinue,
                          UIComponents.TriConsumer<String, String, String>      onSendText,
                          Consumer<String>                                  onSendTextOnly,
                          Function<String, String>                          onGetCursor,
                          Function<String, String>                          onGetPositionAfterField,
                          UIComponents.TriFunction<String, Integer, String, String>   onGetText,
                          UIComponents.TriFunction<Integer, Integer, Integer, String> onGetTextByCursor,
                          UIComponents.TriConsumer<Integer, Integer, String>          onSendTextByPosition,
                          Consumer<String>                              onKeyAction,
                          Runnable                                          onAbortSession) {

        this.onContinue = onContinue;
        this.onAbortSession = onAbortSession;

        // ── Janela principal ──────────────────────────────────────────────
        frame = new JFrame("Terminus 3270 - Terminal Viewer");

        tabbedPane = new JTabbedPane();
        actionLogPanel = new ActionLogPanel();
        actionScriptPanel = new ActionScriptPanel();
        screenPanel = new ScreenPanel();
        statusBar = new StatusBar();

        // ── Inicialização de componentes ──────────────────────────────────
        keysDialog = new KeysDialog(this, actionLogPanel, actionScriptPanel, statusBar, onKeyAction);
        commandsDialog = new CommandsDialog(this, statusBar, actionLogPanel, actionScriptPanel,
                screenPanel, onSendText, onSendTextOnly, onGetCursor,
                onGetPositionAfterField, onGetText, onGetTextByCursor, onSendTextByPosition);

        // Ícones
        List<Image> icons = new ArrayList<>();
        // A missing icon is reported and skipped. setIconImages runs only if at least one icon
        // loaded.
        addIcon(icons, "/icons/terminus3270_16.png");
        addIcon(icons, "/icons/terminus3270_32.png");
        if (!icons.isEmpty()) {
            frame.setIconImages(icons);
        }

        // Botões
        continueButton = createButton("Continue");
        // Starts disabled and is enabled through setContinueEnabled.
        continueButton.setEnabled(false);
        continueButton.setForeground(new Color(0x00, 0xA0, 0x00));
        // All four buttons share this listener, and actionPerformed tells them apart by event
        // source.
        continueButton.addActionListener(this);

        abortButton = createButton("Abort Session");
        abortButton.setForeground(new Color(0xA0, 0x00, 0x00));
        abortButton.addActionListener(this);

        // Botão Commands
        commandsButton = createButton("Commands");
        commandsButton.setToolTipText("Abre a janela com os comandos do terminal (Send Text, Get Text, etc.)");
        commandsButton.setForeground(new Color(0x00, 0x00, 0xA0));
        commandsButton.addActionListener(this);

        // Botão Keys
        keysButton = createButton("Keys");
        keysButton.setToolTipText("Abre a janela com as teclas PF, PA, Enter, Tab, etc.");
        keysButton.setForeground(new Color(0x00, 0x00, 0xA0));
        keysButton.addActionListener(this);

        // Painel com os botões
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        buttonsPanel.add(continueButton);
        buttonsPanel.add(commandsButton);
        buttonsPanel.add(keysButton);
        buttonsPanel.add(abortButton);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(buttonsPanel, BorderLayout.WEST);

        // ── Center: tela do terminal ──────────────────────────────────────
        JPanel centerPanel = new JPanel(new BorderLayout());
        // The scroll pane lets screens larger than the window be scrolled.
        centerPanel.add(new JScrollPane(screenPanel.getAreaScreen()), BorderLayout.CENTER);

        // ── South: log de ações + barra de status ─────────────────────────
        JPanel footerPanel = new JPanel(new BorderLayout());

        tabbedPane.addTab("Log", new JScrollPane(actionLogPanel.getActionLogArea()));
        tabbedPane.addTab("Script", new JScrollPane(actionScriptPanel.getActionScriptArea()));

        footerPanel.add(tabbedPane, BorderLayout.CENTER);
        footerPanel.add(statusBar.getStatusBar(), BorderLayout.SOUTH);

        frame.add(northPanel, BorderLayout.NORTH);
        frame.add(centerPanel, BorderLayout.CENTER);
        frame.add(footerPanel, BorderLayout.SOUTH);

        frame.pack();
        // Closing the window ends the JVM without running onAbortSession.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        // Overrides the size chosen by pack().
        frame.setSize(880, 720);
        frame.setMinimumSize(new Dimension(800, 600));
        frame.setResizable(true);
    }

    // ── API pública ───────────────────────────────────────────────────────

    /**
     * Exibe uma mensagem de aviso visual na janela do viewer.
     * Bloqueia até que o usuário feche o diálogo.
     *
     * @param msg mensagem de aviso
     */
    public void warn(String msg) {
        statusBar.setStatus(msg);
        // The status bar keeps the message after the modal dialog is dismissed.
        JOptionPane.showMessageDialog(frame, msg, "Aviso", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Exibe uma mensagem de erro visual na janela do viewer.
     * Bloqueia até que o usuário feche o diálogo.
     *
     * @param msg mensagem de erro
     */
    public void error(String msg) {
        JOptionPane.showMessageDialog(frame, msg, "Erro", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Exibe a janela.
     */
    public void show() {
        // Returns before the window is visible, because display is queued on the event dispatch
        // thread.
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    /**
     * Atualiza o painel de tela com o conteúdo informado, se ele mudou.
     *
     * @param screen conteúdo da tela ASCII
     */
    public void updateScreen(String screen) {
        // Null input and repeats of the last screen cause no repaint.
        if (screen == null || screen.equals(lastScreen)) {
            return;
        }

        // Updated on the caller's thread before the UI change runs. A later identical call is
        // skipped even if this update is still queued.
        lastScreen = screen;
        SwingUtilities.invokeLater(() -> {
            // The text is framed before display. Resetting the caret keeps the view at the top of
            // each new screen.
            screenPanel.getAreaScreen().setText(Utils.frameText(screen));
            screenPanel.getAreaScreen().setCaretPosition(0);
        });
    }

    /**
     * Habilita ou desabilita o botão Continue.
     *
     * @param enabled {@code true} para habilitar, {@code false} para desabilitar
     */
    public void setContinueEnabled(boolean enabled) {
        // Runs on the event dispatch thread. Disabling leaves the current status text unchanged.
        SwingUtilities.invokeLater(() -> {
            continueButton.setEnabled(enabled);
            if (enabled) {
                statusBar.setStatus("Script paused — click Continue");
            }
        });
    }

    /**
     * Fecha os diálogos abertos e a janela Swing.
     */
    public void close() {
        // Dialog windows are disposed before the frame. Each dialog field is cleared only when its
        // window existed.
        SwingUtilities.invokeLater(() -> {
            if (commandsDialog != null && commandsDialog.getCommandsDialog() != null) {
                commandsDialog.getCommandsDialog().dispose();
                commandsDialog.setCommandsDialog(null);
                commandsDialog = null;
            }
            if (keysDialog != null && keysDialog.getKeysDialog() != null) {
                keysDialog.getKeysDialog().dispose();
                keysDialog.setKeysDialog(null);
                keysDialog = null;
            }
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    /**
     * Adiciona um ícone de tamanho específico à lista de ícones da janela.
     *
     * @param listIcons lista mutável de imagens de ícone
     * @param caminho   caminho do recurso no classpath (ex.: {@code "/icons/terminus3270_32.png"})
     */
    private static void addIcon(List<Image> listIcons, String caminho) {
        // A leading slash resolves the path from the classpath root. The result is null when the
        // resource is absent.
        java.net.URL url = TerminalViewer.class.getResource(caminho);
        if (url != null) {
            listIcons.add(new ImageIcon(url).getImage());
        } else {
            System.err.println("Ícone não encontrado: " + caminho);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource().equals(keysButton)) {
            keysDialog.showKeysWindow();
        } else if (event.getSource().equals(commandsButton)) {
            commandsDialog.showCommandsWindow();
        } else if (event.getSource().equals(continueButton)) {
            // The action is logged before the callback runs, so it appears even if onContinue
            // throws.
            actionLogPanel.recordAction("Continue", "button=Continue");
            onContinue.run();
        } else if (event.getSource().equals(abortButton)) {
            // A modal dialog that blocks the event dispatch thread until the user answers.
            int opt = JOptionPane.showConfirmDialog(
                    frame,
                    "Encerrar a sessão e fechar o viewer?",
                    "Abort Session",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );
            if (opt == JOptionPane.YES_OPTION) {
                // If the abort callback throws, the error is shown and the viewer stays open. On
                // success, closing is left to the callback.
                try {
                    onAbortSession.run();
                } catch (Exception ex) {
                    statusBar.setStatus("Error: " + ex.getMessage());
                    error(ex.getMessage());
                }
            }
        }
    }
}
