/*
 * Collects account, password, gender and avatar for network play and remembers them in the record
 * store "CMF" as one record of four UTF strings. getInstance builds one form, which fills itself
 * from that record. The register and login commands copy the fields into GameState, queue a client
 * command, open the server list and give the display back to the canvas; back returns to the main
 * menu. Each command then calls clearFields, which drops the widgets and the instance, so the next
 * getInstance builds a fresh form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import game.GameUtil;

final class LoginForm extends Form implements CommandListener {
   private GameCanvas canvas;
   static LoginForm instance;
   private Command registerCommand;
   private Command loginCommand;
   private Command backCommand;
   private TextField accountField;
   private TextField passwordField;
   private ChoiceGroup genderGroup;
   private ChoiceGroup avatarGroup;
   private ChoiceGroup rememberGroup;

   /**
    * Synchronized so only one form is built at a time; after clearFields it returns a new form.
    */
   public static final synchronized LoginForm getInstance(GameCanvas canvas) {
      if(instance == null) {
         instance = new LoginForm(canvas);
      }

      return instance;
   }

   private LoginForm(GameCanvas canvas) {
      super("");
      instance = this;
      this.canvas = canvas;
      // Type 1 is EXCLUSIVE, so one choice is always selected; its index is what gets saved and
      // sent.
      this.genderGroup = new ChoiceGroup(null, 1);
      this.genderGroup.append("男", null);
      this.genderGroup.append("女", null);
      this.avatarGroup = new ChoiceGroup("选择头像", 1);
      this.avatarGroup.append("头像一", null);
      this.avatarGroup.append("头像二", null);
      this.avatarGroup.append("头像三", null);
      this.avatarGroup.append("头像四", null);
      this.avatarGroup.append("头像五", null);
      this.avatarGroup.append("头像六", null);
      this.avatarGroup.append("头像七", null);
      this.avatarGroup.append("头像八", null);
      this.avatarGroup.append("头像九", null);
      // Type 2 is MULTIPLE; its single entry acts as the remember checkbox, read through flags[0].
      this.rememberGroup = new ChoiceGroup(null, 2);
      this.rememberGroup.append("记住账号和密码", null);
      // At most 9 characters. Constraint 65536 on the password field is PASSWORD, which masks the
      // input.
      this.accountField = new TextField("账号:", "", 9, 0);
      this.passwordField = new TextField("密码:", "", 9, 65536);
      this.loginCommand = new Command("登陆", 1, 1);
      this.registerCommand = new Command("注册", 1, 2);
      this.backCommand = new Command("后退", 2, 3);
      this.append(this.accountField);
      this.append(this.passwordField);
      this.append(this.rememberGroup);
      this.append(this.genderGroup);
      this.append(this.avatarGroup);
      this.addCommand(this.loginCommand);
      this.addCommand(this.registerCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      // Runs last, after every field exists, since it writes into them.
      this.loadSavedAccount();
   }

   public final void commandAction(Command command, Displayable displayable) {
      boolean[] flags = new boolean[1];
      this.rememberGroup.getSelectedFlags(flags);
      if(command == this.registerCommand) {
         // When remember is checked, all four values overwrite the stored record; when unchecked,
         // the store is deleted.
         if(flags[0]) {
            this.saveAccount(this.accountField.getString(), this.passwordField.getString(), String.valueOf(this.genderGroup.getSelectedIndex()), String.valueOf(this.avatarGroup.getSelectedIndex()));
         } else {
            this.forgetAccount();
         }

         GameState.userName = this.accountField.getString();
         GameState.password = this.passwordField.getString();
         // Only registration sets avatar; login keeps whatever GameState.avatar already holds.
         GameState.avatar = String.valueOf(this.avatarGroup.getSelectedIndex());
         GameState.gender = String.valueOf(this.genderGroup.getSelectedIndex());
         // Registration queues command 0, and login queues command 1.
         GameClient.enqueueCommand((byte)0);
         this.canvas.hall.enterServerList();
         this.canvas.midlet.display.setCurrent(this.canvas);
         // Comes last because it nulls canvas, which the lines above use.
         this.clearFields();
      } else if(command == this.loginCommand) {
         if(flags[0]) {
            this.saveAccount(this.accountField.getString(), this.passwordField.getString(), String.valueOf(this.genderGroup.getSelectedIndex()), String.valueOf(this.avatarGroup.getSelectedIndex()));
         } else {
            this.forgetAccount();
         }

         GameState.userName = this.accountField.getString();
         GameState.password = this.passwordField.getString();
         GameState.gender = String.valueOf(this.genderGroup.getSelectedIndex());
         GameClient.enqueueCommand((byte)1);
         this.canvas.hall.enterServerList();
         this.canvas.midlet.display.setCurrent(this.canvas);
         this.clearFields();
      } else if(command == this.backCommand) {
         this.canvas.menuView.showMainMenu();
         this.canvas.midlet.display.setCurrent(this.canvas);
         this.clearFields();
      }

   }

   /**
    * Makes the form single-use: the next getInstance sees null and builds a new form that reloads
    * the saved record.
    */
   private final void clearFields() {
      this.registerCommand = null;
      this.loginCommand = null;
      this.backCommand = null;
      this.accountField = null;
      this.passwordField = null;
      this.genderGroup = null;
      this.avatarGroup = null;
      this.rememberGroup = null;
      this.canvas = null;
      instance = null;
      Runtime.getRuntime().gc();
   }

   public final void loadSavedAccount() {
      RecordStore store = null;
      try {
         // Opening with false throws if the store doesn't exist, and the catch leaves the fields
         // empty.
         store = RecordStore.openRecordStore("CMF", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);
         if(store.getNumRecords() > 0) {
            // The read order must match the write order in saveAccount: account, password, gender
            // index, avatar index.
            this.accountField.setString(dataStream.readUTF());
            this.passwordField.setString(dataStream.readUTF());
            this.genderGroup.setSelectedIndex(GameUtil.parseInt(dataStream.readUTF()), true);
            this.avatarGroup.setSelectedIndex(GameUtil.parseInt(dataStream.readUTF()), true);
            this.rememberGroup.setSelectedIndex(0, true);
         } else {
            this.accountField.setString("");
            this.passwordField.setString("");
            this.rememberGroup.setSelectedIndex(0, false);
         }

         dataStream.close();
         byteStream.close();
      } catch (Exception e) {
         ;
      } finally {
         closeStore(store);
      }
   }

   public final void saveAccount(String account, String password, String gender, String avatar) {
      RecordStore store = null;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         // Creates the store when it is missing. The first record added to a new store gets ID 1,
         // which later saves overwrite.
         store = RecordStore.openRecordStore("CMF", true);
         dataStream.writeUTF(account);
         dataStream.writeUTF(password);
         dataStream.writeUTF(gender);
         dataStream.writeUTF(avatar);
         byte[] data = byteStream.toByteArray();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         dataStream.close();
         byteStream.close();
      } catch (RecordStoreFullException e) {
         System.out.println("存储空间已满");
      } catch (Exception e) {
         System.out.println("保存用户信息时其它错误");
      } finally {
         closeStore(store);
      }

   }

   // Unchecked "remember" at login or register: the saved account goes, and the next form is empty.
   private final void forgetAccount() {
      try {
         // A store that doesn't exist throws here, and that exception is ignored.
         RecordStore.deleteRecordStore("CMF");
      } catch (Exception e) {
         ;
      }
   }

   private static final void closeStore(RecordStore store) {
      try {
         // Any failure is ignored. This includes a null store left by a failed open: the call then
         // throws a NullPointerException, which the catch absorbs.
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }
}
