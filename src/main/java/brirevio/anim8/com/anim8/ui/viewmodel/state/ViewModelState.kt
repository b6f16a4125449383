package brirevio.anim8.com.anim8.ui.viewmodel.state

/**
 * The outcome of a view model's request, which the screens read through status.
 */
class ViewModelState(val status: Status) {

    companion object {
        fun loading() = ViewModelState(Status.LOADING)
        fun success() = ViewModelState(Status.SUCCESS)
        fun sub_success1() = ViewModelState(Status.SUB_SUCCESS1)
        fun sub_success2() = ViewModelState(Status.SUB_SUCCESS2)
        fun sub_success3() = ViewModelState(Status.SUB_SUCCESS3)
        fun sub_success4() = ViewModelState(Status.SUB_SUCCESS4)
        fun sub_success5() = ViewModelState(Status.SUB_SUCCESS5)
        fun response_error() = ViewModelState(Status.RESPONSE_ERROR)
    }
}
