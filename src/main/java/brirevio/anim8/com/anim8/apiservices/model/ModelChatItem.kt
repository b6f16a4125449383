/*
 * Empty model class with no fields, so it carries no data.
 */
package brirevio.anim8.com.anim8.apiservices.model

class ModelChatItem {

}
