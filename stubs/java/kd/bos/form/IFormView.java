// Stand-in for the host platform's IFormView: the view of one open form (kd.bos.mvc.form.FormView
// implements it and records what the plug-ins show).
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showLoading(LocaleString message);

    void hideLoading();
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operationKey);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void setFormTitle(LocaleString title);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    <T> T getService(Class<T> type);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNameMaps, String customValue);

    void showMessage(String message, String detail, MessageTypes type);

    void showFieldTip(FieldTip fieldTip);

    void setStatus(kd.bos.bill.OperationStatus status);

    kd.bos.bill.OperationStatus getStatus();

    void updateView(String key, int row);

    /** The client calls back this name (clientCallBack) once it has the response. */
    void addClientCallBack(String name);

    /** Sends the pending client actions of a view. */
    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                             ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, confirmType, callBack, btnNameMaps, null);
    }
}
